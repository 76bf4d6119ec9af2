// Stand-in for the Bukkit/Paper server API (org.bukkit.ChatColor); see README.md, stubs/.
package org.bukkit;

/** Legacy chat colours; {@code toString()} gives the section-sign code, e.g. "§6". */
public enum ChatColor {
    AQUA('b'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    RESET('r'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
