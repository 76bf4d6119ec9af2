// Stand-in for the Bukkit/Paper server API (org.bukkit.potion.PotionEffectType); see README.md, stubs/.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Mixes pre-1.20.5 (FAST_DIGGING, INCREASE_DAMAGE) and 1.20.5+ names (SLOWNESS, MINING_FATIGUE...). */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType BLINDNESS = register("BLINDNESS");
    public static final PotionEffectType DARKNESS = register("DARKNESS");
    public static final PotionEffectType FAST_DIGGING = register("FAST_DIGGING");
    public static final PotionEffectType INCREASE_DAMAGE = register("INCREASE_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = register("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = register("LEVITATION");
    public static final PotionEffectType LUCK = register("LUCK");
    public static final PotionEffectType MINING_FATIGUE = register("MINING_FATIGUE");
    public static final PotionEffectType NAUSEA = register("NAUSEA");
    public static final PotionEffectType POISON = register("POISON");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS");
    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType WITHER = register("WITHER");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    /** The declared type of that name (ignoring case), or null. */
    public static PotionEffectType getByName(String name) {
        // Only the fourteen names declared above resolve; any other effect name gives null, where
        // a server knows every effect of its version.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
