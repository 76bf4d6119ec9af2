// Stand-in for the Bukkit/Paper server API (org.bukkit.Material); see README.md, stubs/.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/** Only the materials the modules name (plus STONE, the stand-in world's ground). */
public enum Material {
    AIR,
    ANVIL,
    BARRIER,
    BEDROCK,
    BLACK_STAINED_GLASS,
    BLUE_STAINED_GLASS,
    CACTUS,
    CAVE_AIR,
    CHIPPED_ANVIL,
    COBBLESTONE,
    COBWEB,
    CYAN_STAINED_GLASS,
    DAMAGED_ANVIL,
    DEEPSLATE_BRICKS,
    DIAMOND_BLOCK,
    DIAMOND_PICKAXE(false),
    EMERALD_BLOCK,
    GLASS,
    GLASS_PANE,
    GLOWSTONE,
    GOLD_BLOCK,
    GRAVEL,
    GRAY_STAINED_GLASS,
    ICE,
    IRON_BARS,
    IRON_BLOCK,
    JACK_O_LANTERN,
    LAPIS_BLOCK,
    LAVA,
    LAVA_CAULDRON,
    LIGHT_BLUE_STAINED_GLASS,
    MAGMA_BLOCK,
    NETHERITE_BLOCK,
    OBSIDIAN,
    POLISHED_BLACKSTONE,
    POLISHED_BLACKSTONE_BRICKS,
    REDSTONE_BLOCK,
    RED_SAND,
    SAND,
    SEA_LANTERN,
    SLIME_BLOCK,
    SOUL_SAND,
    STONE,
    STONE_BRICKS,
    STONE_PRESSURE_PLATE,
    TNT,
    VOID_AIR,
    WATER,
    WATER_CAULDRON,
    WHITE_STAINED_GLASS,
    WIND_CHARGE(false),
    WOODEN_SWORD(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    /** True for everything that can be placed as a block (AIR included, as on a server). */
    public boolean isBlock() {
        return block;
    }

    /** The material of that name, ignoring case and a "minecraft:" prefix; null if there is none. */
    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, which turns spaces into underscores first, this stub gives null for a
            // name such as "stone bricks".
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
