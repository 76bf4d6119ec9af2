// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.LightningStrike); see README.md, stubs/.
package org.bukkit.entity;

/** Only the return type of {@code World.strikeLightningEffect}, which returns null here. */
public class LightningStrike extends Entity {
    private LightningStrike() {
        super(null);
    }
}
