package com.tortadex.minigames.skyrunner.path;

import org.bukkit.Material;

/**
 * Enum for path types with associated materials and properties
 */
public enum PathType {
    // Basic paths
    FORWARD("forward", Material.STONE, 1.0),
    STRAIGHT("straight", Material.STONE, 1.0),

    // Obstacles and features
    DOTTED("dotted", Material.STONE, 1.5),
    HOLE("hole", Material.STONE, 2.0),
    /**
     * The id differs from the constant name, so both "platform" and "wide" resolve to this type.
     */
    WIDE("platform", Material.STONE, 0.8),

    // Material paths
    ICE("ice", Material.ICE, 1.5),
    SOULSAND("soulsand", Material.SOUL_SAND, 1.2),
    SLIME("slime", Material.SLIME_BLOCK, 1.3),

    // Special paths
    TRAP("trap", Material.STONE, 2.5),
    GAP("gap", Material.STONE, 2.0),
    SPIKES("spikes", Material.STONE, 2.5),
    COBWEB("web", Material.STONE, 2.0),
    PRESSURE_PLATE("pressure_plate", Material.STONE, 2.0),
    TUNNEL("tunnel", Material.STONE_BRICKS, 1.5),

    // Advanced paths
    STAIRS_UP("stairs_up", Material.STONE, 1.5),
    STAIRS_DOWN("stairs_down", Material.STONE, 1.5),
    BARRIER("barrier", Material.BARRIER, 3.0),
    IRONBARS("ironbars", Material.IRON_BARS, 1.8),

    // Challenge paths
    LAVA("lava", Material.MAGMA_BLOCK, 3.0),
    PARKOUR("parkour", Material.STONE, 3.5);

    private final String id;
    private final Material defaultMaterial;
    private final double difficulty;

    PathType(String id, Material defaultMaterial, double difficulty) {
        this.id = id;
        this.defaultMaterial = defaultMaterial;
        this.difficulty = difficulty;
    }

    public String getId() {
        return id;
    }

    public Material getDefaultMaterial() {
        return defaultMaterial;
    }

    public double getDifficulty() {
        return difficulty;
    }

    /**
     * Get a path type from string
     *
     * @param name Name to look up
     * @return PathType or FORWARD if not found
     */
    public static PathType fromString(String name) {
        for (PathType type : values()) {
            // Matches either the id or the constant name, ignoring case, and the first match in
            // declaration order wins; a null name matches nothing.
            if (type.id.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        // Unknown or null names fall back to FORWARD rather than failing, so a misspelled name
        // goes unnoticed.
        return FORWARD;
    }
}
