// Stand-in for the Bukkit/Paper server API (org.bukkit.Particle); see README.md, stubs/.
package org.bukkit;

/** Mixes pre-1.20.5 (VILLAGER_HAPPY) and 1.20.5+ (SMOKE, ENCHANT, BLOCK) names, as the modules do. */
public enum Particle {
    BLOCK,
    CLOUD,
    CRIMSON_SPORE,
    CRIT,
    DAMAGE_INDICATOR,
    ENCHANT,
    END_ROD,
    FLAME,
    HEART,
    LAVA,
    PORTAL,
    SMOKE,
    VILLAGER_HAPPY
}
