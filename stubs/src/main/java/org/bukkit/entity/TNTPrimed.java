// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.TNTPrimed); see README.md, stubs/.
package org.bukkit.entity;

/** Lit TNT: {@code Server.tick()} counts the fuse down and explodes it at 0 (see {@code World}). */
public class TNTPrimed extends Entity {
    private int fuseTicks = 80;
    private float yield = 4f;
    private boolean incendiary;

    public TNTPrimed() {
        super(null);
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setFuseTicks(int fuseTicks) {
        this.fuseTicks = fuseTicks;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }

    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }
}
