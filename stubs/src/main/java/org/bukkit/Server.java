// Stand-in for the Bukkit/Paper server API (org.bukkit.Server); see README.md, stubs/.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * An in-memory server: worlds, players, plugin manager, scheduler, scoreboards, commands. Time only moves
 * when {@link #tick()} is called. The join/quit and block/move methods act for a player the way a server does.
 */
public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player that ever joined, by lower-case name (offline ones are kept for a rejoin). */
    private final Map<String, Player> knownPlayers = new LinkedHashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();

    public Server() {
    }

    // --- worlds ---

    /** Creates the world of that name, or returns the existing one. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(this, n));
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    // --- players ---

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(onlinePlayers));
    }

    /** The online player with exactly this name (ignoring case), or null. */
    public Player getPlayer(String name) {
        // Unlike Bukkit, whose getPlayer(String) falls back to a player whose name starts with the
        // given text, this stub matches whole names only.
        return getPlayerExact(name);
    }

    public Player getPlayerExact(String name) {
        for (Player p : onlinePlayers) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player p : onlinePlayers) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A player joins: a known player of that name comes back as a new object (same UUID, where and as it
     * left; the old object stays offline), else a new one stands at (0.5, 64, 0.5) in the first world (a
     * world "world" is made if there is none). Fires {@link PlayerJoinEvent}.
     */
    public Player join(String name) {
        Player player = knownPlayers.get(name.toLowerCase(Locale.ROOT));
        if (player != null && player.isOnline()) {
            throw new IllegalStateException(name + " is already online");
        }
        if (player != null) {
            player = new Player(player);
        } else {
            World world = worlds.isEmpty() ? createWorld("world") : worlds.values().iterator().next();
            player = new Player(name, UUID.randomUUID());
            player.teleport(new Location(world, 0.5, World.GROUND_Y, 0.5));
        }
        knownPlayers.put(name.toLowerCase(Locale.ROOT), player);
        player.setOnline(true);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: fires {@link PlayerQuitEvent}, then the player is offline. */
    public void quit(Player player) {
        if (!onlinePlayers.contains(player)) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        onlinePlayers.remove(player);
    }

    // --- player actions, fired the way a server does ---

    /** Fires {@link BlockBreakEvent}; unless cancelled the block becomes AIR. Returns whether it broke. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = pluginManager.callEvent(new BlockBreakEvent(block, player));
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    /**
     * Places the block-material item in the player's main hand at the block and fires
     * {@link BlockPlaceEvent}; if cancelled the old type is put back. Returns whether the block stayed.
     */
    public boolean placeBlock(Player player, Block block) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR || !item.getType().isBlock()) {
            return false;
        }
        Material old = block.getType();
        block.setType(item.getType());
        BlockPlaceEvent event = pluginManager.callEvent(new BlockPlaceEvent(block, player, item));
        if (event.isCancelled()) {
            block.setType(old);
            return false;
        }
        return true;
    }

    /**
     * Fires {@link PlayerMoveEvent}; unless cancelled, or a handler teleported the player, the player goes to
     * the event's {@code getTo()}.
     */
    public boolean movePlayer(Player player, Location to) {
        Location from = player.getLocation();
        PlayerMoveEvent event = pluginManager.callEvent(new PlayerMoveEvent(player, from, to.clone()));
        if (event.isCancelled() || event.getTo() == null || !from.equals(player.getLocation())) {
            return false;
        }
        player.teleport(event.getTo());
        return true;
    }

    // --- services ---

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    /**
     * The flags are ignored in this stub, while Bukkit sets them on the new bar.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bossBar = new BossBar(title, color, style);
        bossBars.add(bossBar);
        return bossBar;
    }

    /** Stand-in helper: every boss bar made, oldest first. */
    public List<BossBar> getBossBars() {
        return bossBars;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }

    // --- commands ---

    /** Registers a command, as a plugin.yml entry does (returns the existing one for that name). */
    public PluginCommand registerCommand(String name) {
        return commands.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new PluginCommand(name));
    }

    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (no leading slash) for the sender. Unknown command: tells the sender and returns
     * false. Otherwise calls the command's executor (if any) and returns true.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = parts[0].isEmpty() ? null : getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        if (command.getExecutor() != null) {
            // The executor's return value is ignored in this stub; a server sends the command's
            // usage message when it returns false.
            command.getExecutor().onCommand(sender, command, parts[0], args);
        }
        return true;
    }

    // --- time ---

    /** One server tick: the scheduler's due tasks, then the TNT fuses of every world. */
    public void tick() {
        scheduler.tick();
        for (World world : new ArrayList<>(worlds.values())) {
            world.tickTnt();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }
}
