// Stand-in for the Bukkit/Paper server API (org.bukkit.GameRule); see README.md, stubs/.
package org.bukkit;

/** A world game rule with its value type and the value an untouched world has. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_TILE_DROPS = new GameRule<>("doTileDrops", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = new GameRule<>("sendCommandFeedback", true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", true);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
