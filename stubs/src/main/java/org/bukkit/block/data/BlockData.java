// Stand-in for the Bukkit/Paper server API (org.bukkit.block.data.BlockData); see README.md, stubs/.
package org.bukkit.block.data;

import java.util.Objects;
import org.bukkit.Material;

/** The state of a block; here just its material. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = Objects.requireNonNull(material, "material");
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        return new BlockData(material);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData other && other.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + material + "}";
    }
}
