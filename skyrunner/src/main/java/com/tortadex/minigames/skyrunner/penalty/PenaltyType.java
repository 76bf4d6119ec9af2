/*
 * Enumerates the Skyrunner penalty kinds, each with a lookup id, a display name, an optional
 * potion effect type and a default level and duration. A non-null potion type makes PenaltyManager
 * treat the penalty as a potion effect. The special types carry null and zero defaults, and their
 * behaviour comes from PenaltyManager's switch.
 */
package com.tortadex.minigames.skyrunner.penalty;

import org.bukkit.potion.PotionEffectType;

/**
 * Defines all available penalty effects in Skyrunner
 */
public enum PenaltyType {
    // Potion effect penalties
    SPEED_BOOST("speed", "Speed Boost", PotionEffectType.SPEED, 10, 3),
    SLOWNESS("slowness", "Slowness", PotionEffectType.SLOWNESS, 5, 5),
    LEVITATION("levitation", "Levitation", PotionEffectType.LEVITATION, 2, 5),
    JUMP_BOOST("jump", "Jump Boost", PotionEffectType.JUMP_BOOST, 5, 5),
    BLINDNESS("blindness", "Blindness", PotionEffectType.BLINDNESS, 1, 5),
    DARKNESS("darkness", "Darkness", PotionEffectType.DARKNESS, 1, 10),
    NAUSEA("nausea", "Nausea", PotionEffectType.NAUSEA, 1, 8),
    POISON("poison", "Poison", PotionEffectType.POISON, 1, 5),
    WITHER("wither", "Wither", PotionEffectType.WITHER, 1, 3),
    
    // Special penalties
    INSTANT_DAMAGE("damage", "Instant Damage", null, 0, 0),
    SPAWN_MOBS("spawnmobs", "Spawn Mobs", null, 0, 0),
    TNT_RAIN("tntrain", "TNT Rain", null, 0, 0),
    LIGHTNING_STRIKE("lightning", "Lightning Strike", null, 0, 0),
    TELEPORT_BACK("teleport", "Teleport Back", null, 0, 0),
    MULTI_PATH("multipath", "Multi-Path Challenge", null, 0, 0),
    TRAP_AREA("traparea", "Trap Area", null, 0, 0),
    BLOCK_SHUFFLE("shuffle", "Block Shuffle", null, 0, 0),
    FAKE_BLOCKS("fakeblocks", "Fake Blocks", null, 0, 0),
    REVERSE_CONTROLS("reverse", "Reverse Controls", null, 0, 0),
    ICE_WALK("icewalk", "Ice Walk", null, 0, 0);
    
    private final String id;
    private final String displayName;
    private final PotionEffectType potionType;
    /**
     * Levels are one-based: PenaltyManager turns a level into amplifier level minus one, so 10
     * becomes amplifier 9.
     */
    private final int defaultLevel;
    private final int defaultDuration;
    
    PenaltyType(String id, String displayName, PotionEffectType potionType, int defaultLevel, int defaultDuration) {
        this.id = id;
        this.displayName = displayName;
        this.potionType = potionType;
        this.defaultLevel = defaultLevel;
        this.defaultDuration = defaultDuration;
    }
    
    public String getId() {
        return id;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public PotionEffectType getPotionType() {
        return potionType;
    }
    
    public int getDefaultLevel() {
        return defaultLevel;
    }
    
    public int getDefaultDuration() {
        return defaultDuration;
    }
    
    public boolean isPotionEffect() {
        // This is the only test that separates potion penalties from special ones.
        return potionType != null;
    }
    
    /**
     * Gets penalty type by ID or enum name
     */
    public static PenaltyType fromString(String str) {
        // Matching ignores case and accepts either the short id or the constant name, so "tntrain"
        // and "TNT_RAIN" both give TNT_RAIN. A null or unknown string returns null, which callers
        // must check.
        for (PenaltyType type : values()) {
            if (type.id.equalsIgnoreCase(str) || type.name().equalsIgnoreCase(str)) {
                return type;
            }
        }
        return null;
    }
}
