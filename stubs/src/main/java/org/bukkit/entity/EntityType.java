// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.EntityType); see README.md, stubs/.
package org.bukkit.entity;

/** Only the types the modules spawn (by constant or by name). */
public enum EntityType {
    ARMOR_STAND,
    CREEPER,
    GHAST,
    PHANTOM,
    SKELETON,
    SPIDER,
    WARDEN,
    WITCH,
    ZOMBIE
}
