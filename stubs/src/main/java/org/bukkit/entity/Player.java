// Stand-in for the Bukkit/Paper server API (org.bukkit.entity.Player); see README.md, stubs/.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player: a new object each time the player joins (made by {@code Server.join}). What it is shown (chat, titles, action bar)
 * is recorded for tests and can be echoed through {@link #setOutput}.
 */
public class Player extends LivingEntity implements CommandSender {
    /** A title shown to the player. */
    public record Title(String title, String subtitle) {
    }

    private static BiConsumer<Player, String> output;

    private final String name;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private final double maxHealth = 20;
    private int foodLevel = 20;
    private float saturation = 5f;
    private float exhaustion;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private boolean allowFlight;
    private Scoreboard scoreboard;
    private String resourcePackUrl;
    private final List<String> messages = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private String actionBar;
    private final Spigot spigot = new Spigot();

    public Player(String name, UUID uniqueId) {
        super(null, uniqueId);
        this.name = name;
    }

    /**
     * Stand-in: the object of a player who joins again, as a server makes it: the same UUID, with the place,
     * game mode, health, food, inventory and effects the player left with.
     */
    public Player(Player left) {
        this(left.name, left.getUniqueId());
        teleport(left.getLocation());
        gameMode = left.gameMode;
        health = left.health;
        foodLevel = left.foodLevel;
        inventory.setContents(left.inventory.getContents());
        potionEffects.putAll(left.potionEffects);
    }

    /**
     * Stand-in hook: called with each thing a player is shown, as "[chat] text", "[title] title | subtitle"
     * or "[actionbar] text" (the action bar only when its text changes). Null: none.
     */
    public static void setOutput(BiConsumer<Player, String> out) {
        output = out;
    }

    private void show(String line) {
        BiConsumer<Player, String> out = output;
        if (out != null) {
            out.accept(this, line);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in: set by {@code Server.join/quit}. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    // --- what the player is shown ---

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        show("[chat] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String t = title == null ? "" : title;
        String s = subtitle == null ? "" : subtitle;
        titles.add(new Title(t, s));
        show("[title] " + t + " | " + s);
    }

    /** Paper. */
    public void sendActionBar(String message) {
        if (!Objects.equals(actionBar, message)) {
            actionBar = message;
            show("[actionbar] " + message);
        }
    }

    /**
     * Plays nothing here; on a server the sound is sent to the player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Stand-in helper: chat messages received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Stand-in helper: titles received, oldest first. */
    public List<Title> getTitles() {
        return titles;
    }

    /** Stand-in helper: the current action bar text (null if none was sent). */
    public String getActionBar() {
        return actionBar;
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Spigot's extra player API (BungeeCord chat components). */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                sendActionBar(text);
            } else {
                Player.this.sendMessage(text);
            }
        }
    }

    // --- state ---

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing here, while a server resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public double getHealth() {
        return health;
    }

    /** Like a server, rejects values outside 0..max. */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + " (" + health + ")");
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    /**
     * Lowers health (not below 0). At 0 a {@link PlayerDeathEvent} is fired; unless it is cancelled the
     * player respawns with full health.
     */
    public void damage(double amount) {
        health = Math.max(0, health - amount);
        if (health > 0) {
            return;
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this);
        Server server = Bukkit.getServer();
        if (server != null) {
            server.getPluginManager().callEvent(event);
        }
        if (!event.isCancelled()) {
            // A server leaves a dead player at 0 health until they respawn; here full health comes
            // back at once.
            health = maxHealth;
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /** Stand-in helper (no effect ever wears off here). */
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return potionEffects.containsKey(type);
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    /** The scoreboard shown; the server's main scoreboard until one is set. */
    public Scoreboard getScoreboard() {
        if (scoreboard == null && Bukkit.getServer() != null) {
            return Bukkit.getServer().getScoreboardManager().getMainScoreboard();
        }
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Stand-in for the server sending a resource pack. */
    public void setResourcePack(String url) {
        this.resourcePackUrl = url;
    }

    public String getResourcePackUrl() {
        return resourcePackUrl;
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
