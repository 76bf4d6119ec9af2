/*
 * Exercises the InfiniteBlock module through ExampleHost: webhooks go in as "infiniteblock
 * <action> <params>" lines and come back as JSON, /inf_block runs as Alice or from the console,
 * block breaks go through server.breakBlock and game time advances with server.tick. Each test
 * gets a fresh host in a temp folder with Alice already online. load writes the module config,
 * with a 5 s hold time and a vote threshold of 2 unless overridden, and loads the module, so load,
 * or start, which also creates a game and runs 3 ticks, must come before any webhook. The other
 * helpers read back blocks, chat, titles, the action bar, boss bars, the hologram armor stand,
 * sidebar teams and potion effects.
 */
package com.tortadex.minigames.infiniteblock;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortadex.webhook.ExampleHost;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InfiniteBlock as the host runs it: webhooks through host.run, player actions and /inf_block through the
 * stand-in server, time through ticks. A game made for Alice, who joins at (0.5, 64, 0.5), has its platform
 * top at y = 64 and its block at (0, 65, 0).
 */
class InfiniteBlockModuleTest {

    @TempDir
    File runFolder;
    private ExampleHost host;
    private Server server;
    private World world;
    private Player alice;

    @BeforeEach
    void startServer() {
        // A new host per test, so no module is loaded until load runs.
        host = new ExampleHost(runFolder);
        server = host.getServer();
        world = server.getWorld("world");
        // Alice joins before any module loads; her join is not seen by the module.
        alice = server.join("Alice");
    }

    /** Writes the module's config (hold time 5 s, vote threshold 2, then the given paths and values), loads it. */
    private void load(Object... settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // The defaults are set first, so a later pair for the same path, such as
        // hold_time_required 2 or 0, overrides them.
        config.set("settings.hold_time_required", 5);
        config.set("settings.voting.vote_threshold", 2);
        // Settings come as path, value pairs: an odd count would fail at settings[i + 1] and a
        // non-String path fails its cast.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Saved to the path the module reads its config from, under the plugin data folder.
        config.save(new File(runFolder, "plugins/MinecraftWebhook/minigames/infiniteblock.yml"));
        // The module is loaded only after the config is on disk, so its settings apply from the
        // start.
        assertNotNull(host.getPlugin().getModuleManager()
                .loadModule("com.tortadex.minigames.infiniteblock.InfiniteBlockModule"));
    }

    private void start(String createParams, Object... settings) throws Exception {
        load(settings);
        ok("create", createParams);
        // Three ticks let the game build its display (hologram, boss bar, sidebar) before a test
        // checks it.
        tick(3);
    }

    private void start() throws Exception {
        // With only the player given, the game uses its defaults: 200 health and a STONE block, as
        // the tests below rely on.
        start("{player:Alice}");
    }

    private JsonObject hook(String action, String params) {
        return JsonParser.parseString(host.run("infiniteblock " + action + " " + params)).getAsJsonObject();
    }

    /** A webhook that must succeed; its message. */
    private String ok(String action, String params) {
        JsonObject reply = hook(action, params);
        assertTrue(reply.get("success").getAsBoolean(), action + " " + params + ": " + reply);
        // Replies such as combo, leaderboard and status carry their data without a message, so
        // they give "".
        return reply.has("message") ? reply.get("message").getAsString() : "";
    }

    /** A webhook that must fail; its message. */
    private String error(String action, String params) {
        JsonObject reply = hook(action, params);
        assertFalse(reply.get("success").getAsBoolean(), action + " " + params + ": " + reply);
        return reply.get("message").getAsString();
    }

    /** /inf_block for Alice; the last thing she was told. */
    private String command(String arguments) {
        host.run("cmd Alice inf_block " + arguments);
        // The command answers in chat; only its last line, stripped of colour codes, is returned.
        return last(alice.getMessages());
    }

    private static String last(List<String> messages) {
        return plain(messages.get(messages.size() - 1));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private Material at(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    private boolean hit(int x, int y, int z) {
        return server.breakBlock(alice, world.getBlockAt(x, y, z));
    }

    private static String plain(String text) {
        // Removes each § and the character after it, e.g. "§a❤ 150 HP" becomes "❤ 150 HP"; null
        // passes through so a missing name or title can still be compared.
        return text == null ? null : text.replaceAll("\u00A7.", "");
    }

    private void assertTold(String text) {
        // All messages are joined with newlines, so a check can span several consecutive lines, as
        // the combo and team stats checks do.
        String chat = plain(String.join("\n", alice.getMessages()));
        assertTrue(chat.contains(text), "'" + text + "' not in:\n" + chat);
    }

    private void assertActionBar(String text) {
        assertTrue(plain(alice.getActionBar()).contains(text), alice.getActionBar());
    }

    /** The one hologram above the block. */
    private String hologram() {
        List<ArmorStand> stands = entities(ArmorStand.class);
        // Exactly one armor stand must exist; none or a leftover from an earlier game fails here.
        assertEquals(1, stands.size());
        return plain(stands.get(0).getCustomName());
    }

    /** The newest boss bar that shows the block's health. */
    private BossBar bossBar() {
        List<BossBar> bars = new ArrayList<>(host.getServer().getBossBars());
        // Newest first, because a later create can add bars while older ones stay registered on
        // the server.
        Collections.reverse(bars);
        return bars.stream().filter(bar -> plain(bar.getTitle()).startsWith("❤ Health: ")).findFirst().orElseThrow();
    }

    /** "health/maxHealth" as the boss bar shows it. */
    private String health() throws Exception {
        // Yields "current/max", e.g. "196/200".
        return plain(bossBar().getTitle()).replace("❤ Health: ", "");
    }

    /** The penalty lines of Alice's sidebar. */
    private String sidebar() {
        // The sidebar lines are team prefix plus suffix, so penalty lines such as Time Boost show
        // up here.
        return plain(alice.getScoreboard().getTeams().stream().map(t -> t.getPrefix() + t.getSuffix())
                .collect(Collectors.joining("\n")));
    }

    /** Ticks and amplifier of the player's effect of that type. */
    private static List<Integer> effect(Player player, PotionEffectType type) {
        PotionEffect effect = player.getActivePotionEffects().stream().filter(e -> e.getType() == type)
                .findFirst().orElse(null);
        // Duration in ticks and amplifier, e.g. 5 s at level 3 is [100, 2]; null when the player
        // has no such effect.
        return effect == null ? null : List.of(effect.getDuration(), effect.getAmplifier());
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private Player farAway(String name) {
        Player player = server.join(name);
        // At (100, 64, 100) the player is far from the block, so effects given to players near it
        // must miss him.
        server.movePlayer(player, new Location(world, 100, 64, 100));
        return player;
    }

    // --- webhooks ---

    @Test
    void createBuildsPlatformBlockPickaxeHologramBossBarScoreboardAndActionBar() throws Exception {
        load();
        // The block type is accepted in lower case.
        assertEquals("Block created with 150 health", ok("create", "{player:Alice,health:150,blockType:obsidian}"));
        tick(3);
        assertEquals(Material.OBSIDIAN, at(0, 65, 0));
        // Samples of the built platform: bedrock under the centre, deepslate bricks and blackstone
        // bricks below the top, gold and emerald on the top layer, and a sea lantern and emerald
        // at y 65 up to x and z of ±5.
        assertEquals(List.of(Material.BEDROCK, Material.DEEPSLATE_BRICKS, Material.POLISHED_BLACKSTONE_BRICKS,
                Material.GOLD_BLOCK, Material.EMERALD_BLOCK, Material.SEA_LANTERN, Material.EMERALD_BLOCK),
                List.of(at(0, 62, 0), at(-4, 63, 4), at(1, 64, 1), at(4, 64, 0), at(-4, 64, -4), at(0, 65, 3),
                        at(5, 65, -5)));
        Location standing = alice.getLocation();
        // Create moves the player beside the block, onto the block at (3, 65, 1).
        assertEquals(List.of(3, 65, 1), List.of(standing.getBlockX(), standing.getBlockY(), standing.getBlockZ()));
        ItemStack pickaxe = alice.getInventory().getItemInMainHand();
        assertEquals(Material.DIAMOND_PICKAXE, pickaxe.getType());
        assertEquals("Infinite Block Pickaxe", plain(pickaxe.getItemMeta().getDisplayName()));
        assertTrue(pickaxe.getItemMeta().isUnbreakable());
        assertEquals("❤ 150 HP", hologram());
        // The boss bar is shown to the game's player only.
        assertEquals(List.of(alice), bossBar().getPlayers());
        assertEquals("150/150", health());
        assertEquals(DisplaySlot.SIDEBAR, alice.getScoreboard().getObjective("infiniteblock").getDisplaySlot());
        assertActionBar("❤ 150 HP");
        // The first title ever shown is the game's welcome.
        assertEquals("🎮 InfiniteBlock", plain(alice.getTitles().get(0).title()));
        assertTold("Block created with 150 HP at 0, 65, 0");
    }

    @Test
    void createFindsThePlayerForAllOrAPositionAndFallsBackToTheDefaultBlockType() throws Exception {
        load("settings.default_block_type", "IRON_BLOCK");
        // '@a' picks an online player; an unknown block type falls back to default_block_type,
        // here IRON_BLOCK, and health to 200.
        ok("create", "{player:'@a',blockType:NOT_A_BLOCK}");
        tick(3);
        assertEquals(Material.IRON_BLOCK, at(0, 65, 0));
        assertEquals("❤ 200 HP", hologram());
        // A "world,x,z" position with no y still puts the block at y 65 here and moves the player
        // beside it.
        ok("create", "{position:'world,20,-20',blockType:BEDROCK}");
        // A new create first removes the previous game's block.
        assertEquals(Material.AIR, at(0, 65, 0)); // the old game is gone
        assertEquals(Material.IRON_BLOCK, at(20, 65, -20));
        assertEquals(22, alice.getLocation().getBlockX());
        // For an object position the block sits one above the given y (70 gives 71); an item such
        // as DIAMOND_PICKAXE is not a valid block and falls back to the default type.
        ok("create", "{position:{x:-20,y:70,z:30},blockType:DIAMOND_PICKAXE}");
        assertEquals(Material.IRON_BLOCK, at(-20, 71, 30));
    }

    @Test
    void stopPutsBackTheLandscapeAndThePlayer() throws Exception {
        // Gravel in the platform area shows that stop puts back whatever stood there, not plain
        // stone.
        world.getBlockAt(1, 63, 1).setType(Material.GRAVEL);
        alice.setGameMode(GameMode.CREATIVE);
        start();
        BossBar bar = bossBar();
        // The game switches the player to survival; stop must give back the creative mode set
        // before.
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals("InfiniteBlock game stopped", ok("stop", "{}"));
        // After stop the block, platform rim, top layer and corner are air again and the ground
        // below is stone or the gravel.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR, Material.STONE, Material.GRAVEL,
                Material.AIR, Material.STONE), List.of(at(0, 65, 0), at(0, 65, 3), at(4, 64, 0), at(0, 62, 0),
                at(1, 63, 1), at(5, 65, 5), at(5, 61, 5)));
        assertTrue(entities(ArmorStand.class).isEmpty());
        assertTrue(bar.getPlayers().isEmpty());
        assertNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        assertNull(alice.getInventory().getItemInMainHand());
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        // hit returns true when the break is not cancelled, so ordinary breaking is allowed again
        // after stop.
        assertTrue(hit(1, 63, 1)); // breaking is free again
    }

    @Test
    void pauseresumeFreezesTheGameDisplayUntilResumed() throws Exception {
        start();
        assertEquals("InfiniteBlock game paused", ok("pauseresume", "{}"));
        // While paused, breaks of both the block and the platform are cancelled.
        assertFalse(hit(0, 65, 0));
        assertFalse(hit(4, 64, 0)); // nor the platform
        // The removal is applied, but the action bar keeps the frozen 200 until the game resumes
        // and shows 195.
        ok("-", "{amount:5}");
        tick(20);
        assertActionBar("❤ 200 HP");
        assertEquals("InfiniteBlock game resumed", ok("pauseresume", "{}"));
        tick(10);
        assertActionBar("❤ 195 HP");
    }

    @Test
    void healthActionsAndTheirAliasesChangeTheBlockHealthNeverBelowZero() throws Exception {
        start();
        // Adding raises max health with the health: 200 + 50 gives 250/250; + and - default to
        // 100.
        assertEquals("Added 50 health. Current: 250", ok("addhealth", "{amount:50}"));
        assertEquals("250/250", health());
        assertEquals("Added 100 health. Current: 350", ok("+", "{}"));
        assertEquals("Removed 30 health. Current: 320", ok("removehealth", "{amount:30}"));
        assertEquals("Removed 100 health. Current: 220", ok("-", "{}"));
        assertEquals("❤ 220 HP", hologram());
        // sethealth reads health; its alias set also reads amount.
        assertEquals("Health set to 40", ok("sethealth", "{health:40}"));
        assertEquals("❤ 40 HP", hologram());
        assertEquals("Health set to 7", ok("set", "{amount:7}"));
        // Setting health leaves max health at the 350 reached by the adds.
        assertEquals("7/350", health());
        assertEquals("Missing health parameter", error("set", "{}"));
        // Removal never goes below 0, so 1000 from 220 reports 0.
        assertEquals("Removed 1000 health. Current: 0", ok("-", "{amount:1000}"));
        ok("set", "{health:-5}");
        // A negative set also shows as 0.
        assertTrue(hologram().startsWith("❤ 0 HP"), hologram());
    }

    @Test
    void changeblockChangesTheBlockForGoodOrForADuration() throws Exception {
        start();
        assertEquals("Block type changed to DIAMOND_BLOCK", ok("changeblock", "{blockType:diamond_block}"));
        // Hits on the game block are always cancelled, so it stays diamond after a hit.
        assertFalse(hit(0, 65, 0));
        assertEquals(Material.DIAMOND_BLOCK, at(0, 65, 0));
        assertEquals("Block changed to GOLD_BLOCK for 5 seconds by Bob",
                ok("changeblock", "{block_type:GOLD_BLOCK,duration:5,sender:Bob}"));
        assertEquals(Material.GOLD_BLOCK, at(0, 65, 0));
        assertEquals("🎁 Block changed to GOLD_BLOCK for 5s!", plain(alice.getActionBar()));
        assertEquals("Missing blockType or block_type parameter", error("changeblock", "{}"));
        assertEquals("Invalid block type", error("changeblock", "{blockType:PURPLE}"));
        // A material that is an item and not a block is refused like an unknown name.
        assertEquals("Invalid block type", error("changeblock", "{blockType:DIAMOND_PICKAXE}")); // an item
        assertEquals(Material.GOLD_BLOCK, at(0, 65, 0));
    }

    @Test
    void giftsChangeTheBlockToTheirTypeForAWhile() throws Exception {
        start();
        assertEquals("Block changed to GOLD_BLOCK for 5 seconds by Bob",
                ok("gift", "{gift_name:'Golden Rose',duration:5,sender:Bob}"));
        assertEquals(Material.GOLD_BLOCK, at(0, 65, 0));
        assertEquals("Block changed to DIAMOND_BLOCK for 30 seconds by Viewer", ok("gift_received", "{giftName:'💎'}"));
        assertEquals(Material.DIAMOND_BLOCK, at(0, 65, 0));
        assertEquals("Block changed to LAPIS_BLOCK for 30 seconds by Carl",
                ok("viewer_block", "{block_type:lapis_block,duration:-3,user:Carl}"));
        assertEquals(Material.LAPIS_BLOCK, at(0, 65, 0));
        ok("gift", "{gift_name:rose}"); // an unknown gift gives diamond
        assertEquals(Material.DIAMOND_BLOCK, at(0, 65, 0));
        assertEquals("Invalid block type", error("gift", "{blockType:PURPLE}"));
        // gift accepts any of the three keys, so the message lists all of them.
        assertEquals("Missing blockType, block_type or gift_name parameter", error("gift", "{}"));
    }

    @Test
    void slowAndFastGiveThePlayersNearTheBlockTheirEffect() throws Exception {
        start();
        Player bob = farAway("Bob");
        // The amount is in seconds: 5 s become 100 ticks at amplifier 2.
        assertEquals("Breaking slowed for 5 seconds", ok("slow", "{amount:5}"));
        assertEquals(List.of(100, 2), effect(alice, PotionEffectType.MINING_FATIGUE));
        // fast defaults to 10 s, i.e. 200 ticks at amplifier 2.
        assertEquals("Breaking sped up for 10 seconds", ok("fast", "{}"));
        assertEquals(List.of(200, 2), effect(alice, PotionEffectType.FAST_DIGGING));
        assertTrue(bob.getActivePotionEffects().isEmpty());
    }

    @Test
    void zombieWebhooksSpawnNamedZombiesBesideTheBlock() throws Exception {
        start();
        assertEquals("Zombie spawned with name Dave", ok("spawnzombie", "{nickname:Dave}"));
        ok("zombie", "{}");
        assertEquals("Zombie with pumpkin head spawned with name Jack", ok("spawnzombiejack", "{nickname:Jack}"));
        ok("zombie_jack", "{}");
        List<Zombie> zombies = entities(Zombie.class);
        // In spawn order: names default to Viewer, and only the jack variants wear a
        // JACK_O_LANTERN helmet.
        assertEquals("Dave - Viewer - Jack JACK_O_LANTERN Viewer JACK_O_LANTERN", zombies.stream()
                .map(z -> z.getCustomName() + (z.getEquipment().getHelmet() == null ? " -"
                        : " " + z.getEquipment().getHelmet().getType())).collect(Collectors.joining(" ")));
        for (Zombie zombie : zombies) {
            Location at = zombie.getLocation();
            // Zombies spawn within 2.5 blocks of the block's column at y 66, one above the block.
            assertTrue(Math.abs(at.getX()) <= 2.5 && at.getY() == 66 && Math.abs(at.getZ()) <= 2.5, at.toString());
        }
    }

    @Test
    void powerupGivesThePlayersNearTheBlockItsEffect() throws Exception {
        start();
        Player bob = farAway("Bob");
        // Power-ups last the given seconds: speed for 5 s is 100 ticks at amplifier 2.
        assertEquals("Power-up SPEED activated for 5 seconds", ok("powerup", "{type:speed,duration:5}"));
        assertEquals(List.of(100, 2), effect(alice, PotionEffectType.SPEED));
        assertTold("Power-Up SPEED activated for 5 seconds!");
        ok("powerup", "{type:regen}");
        // regen without a duration runs 30 s, 600 ticks, at amplifier 1.
        assertEquals(List.of(600, 1), effect(alice, PotionEffectType.REGENERATION));
        assertTrue(bob.getActivePotionEffects().isEmpty());
        assertTrue(error("powerup", "{type:flying}").startsWith("Invalid power-up type"));
        assertEquals("Missing power-up type", error("powerup", "{}"));
    }

    @Test
    void hitsLowerTheHealthFeedComboAndLeaderboardAndEveryOtherBreakIsCancelled() throws Exception {
        start();
        Player bob = server.join("Bob");
        for (int i = 0; i < 3; i++) {
            // Every hit on the block is cancelled yet counted: 3 from Alice and 1 from Bob take
            // 200 to 196.
            assertFalse(hit(0, 65, 0));
        }
        assertFalse(server.breakBlock(bob, world.getBlockAt(0, 65, 0)));
        assertEquals(Material.STONE, at(0, 65, 0));
        assertEquals("196/200", health());
        // Combos are kept per player.
        assertEquals(3, hook("combo", "{player:Alice}").get("combo").getAsInt());
        assertEquals(1, hook("combo", "{player:Bob}").get("combo").getAsInt());
        // Ranked by damage from rank 1; each hit here does 1 damage.
        assertEquals("[{\"rank\":1,\"player\":\"Alice\",\"damage\":3,\"hits\":3},"
                + "{\"rank\":2,\"player\":\"Bob\",\"damage\":1,\"hits\":1}]",
                hook("leaderboard", "{}").get("leaderboard").toString());
        // limit caps the number of entries.
        assertEquals(1, hook("leaderboard", "{limit:1}").getAsJsonArray("leaderboard").size());
        // Breaks of the platform and of ground far away are cancelled too while a game runs.
        assertFalse(hit(1, 64, 1));
        assertEquals(Material.POLISHED_BLACKSTONE_BRICKS, at(1, 64, 1));
        assertFalse(hit(50, 63, 50));
        assertEquals(Material.STONE, at(50, 63, 50));
    }

    @Test
    void teamsAreCreatedJoinedLeftAndCounted() throws Exception {
        load();
        assertEquals("Team red created", ok("team", "{action:create,teamName:red}"));
        assertTold("Team red created");
        // Team names are unique; a second create with the same name fails.
        assertEquals("Team already exists", error("team", "{action:create,teamName:red}"));
        assertEquals("Player Bob joined team red", ok("team", "{action:join,teamName:red,player:Bob}"));
        assertTold("Bob joined team red");
        assertEquals(1, hook("team", "{action:stats,teamName:red}").get("members").getAsInt());
        assertEquals("Player Bob left team red", ok("team", "{action:leave,teamName:red,player:Bob}"));
        assertTold("Bob left team red");
        assertEquals(0, hook("team", "{action:stats,teamName:red}").get("members").getAsInt());
        assertEquals("Team not found", error("team", "{action:stats,teamName:blue}"));
        // join needs both teamName and player.
        assertEquals("Missing teamName or player parameter", error("team", "{action:join,teamName:red}"));
        assertEquals("Invalid action", error("team", "{action:dance}"));
        assertEquals("Missing action parameter (create, join, leave, stats)", error("team", "{}"));
    }

    @Test
    void aTeamCountsTheHitsOfItsMembers() throws Exception {
        start();
        Player bob = server.join("Bob");
        server.join("Carl");
        ok("team", "{action:create,teamName:red}");
        ok("team", "{action:join,teamName:red,player:Alice}");
        ok("team", "{action:join,teamName:red,player:Bob}");
        // Alice and Bob are in red and each hit once, so red's totalDamage is 2; Carl's hit counts
        // for no team.
        hit(0, 65, 0);
        server.breakBlock(bob, world.getBlockAt(0, 65, 0));
        server.breakBlock(server.getPlayerExact("Carl"), world.getBlockAt(0, 65, 0));
        assertEquals(2, hook("team", "{action:stats,teamName:red}").get("totalDamage").getAsInt());
    }

    @Test
    void bossmodeAnnouncesItsPhasesAsHealthFallsAndSpawnsZombies() throws Exception {
        start();
        // bossmode toggles: this call turns it on with 2 phases, and the call without phases at
        // the end turns it off.
        assertEquals("Boss mode activated with 2 phases", ok("bossmode", "{phases:2}"));
        tick(20);
        // A phase starts only once health has fallen, not on the tick.
        assertFalse(String.join("\n", alice.getMessages()).contains("Boss Phase")); // not before the health falls
        hit(0, 65, 0);
        tick(20);
        // One hit starts phase 1 and spawns 2 zombies.
        assertTold("Boss Phase 1 activated!");
        assertEquals(2, entities(Zombie.class).size());
        ok("-", "{amount:100}");
        tick(20);
        // 100 more damage leaves 99/200 and starts phase 2, which brings the zombie count to 6.
        assertTold("Boss Phase 2 activated!");
        assertEquals(6, entities(Zombie.class).size());
        assertEquals("Boss mode deactivated", ok("bossmode", "{}"));
    }

    @Test
    void multiblockPlacesThePatternAndStopPutsBackWhatStoodThere() throws Exception {
        // The glass sits inside the multi-block area and must come back after stop.
        world.getBlockAt(2, 65, 2).setType(Material.GLASS);
        start("{player:Alice,blockType:obsidian}");
        assertEquals("Multi-block mode activated", ok("multiblock", "{}"));
        // Multi-block mode fills a 7 × 7 square at y 65 with the game block's type, and x = 4
        // stays air.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                assertEquals(Material.OBSIDIAN, at(x, 65, z), x + "," + z);
            }
        }
        assertEquals(Material.AIR, at(4, 65, 0));
        assertEquals("Multi-block mode deactivated", ok("multiblock", "{}"));
        ok("stop", "{}");
        // Stop puts back the glass and the air that stood in the pattern's place.
        assertEquals(List.of(Material.GLASS, Material.AIR, Material.AIR), List.of(at(2, 65, 2), at(-3, 65, 1),
                at(0, 65, 3)));
    }

    @Test
    void stopEndsBossAndMultiBlockModeAndARefusedMultiblockLeavesItOff() throws Exception {
        start();
        ok("bossmode", "{}");
        ok("multiblock", "{}");
        ok("stop", "{}");
        // After stop no block remains, so multiblock is refused and both modes report false; a new
        // game can switch them on again.
        assertEquals("No block found to use as center", error("multiblock", "{}"));
        JsonObject status = hook("status", "{}");
        assertEquals("false false", status.get("bossMode") + " " + status.get("multiBlockMode"));
        ok("create", "{player:Alice}");
        assertEquals("Boss mode activated with 2 phases", ok("bossmode", "{phases:2}"));
        assertEquals("Multi-block mode activated", ok("multiblock", "{}"));
    }

    @Test
    void voteRunsTheOptionOnceItReachesTheThreshold() throws Exception {
        start();
        // The threshold of 2 comes from load: the first vote only registers.
        assertEquals("Vote registered. Current votes for speed: 1", ok("vote", "{option:speed,viewer:v1}"));
        assertNull(effect(alice, PotionEffectType.SPEED));
        assertEquals("Vote option speed executed!", ok("vote", "{option:speed,viewer:v2}"));
        // The second viewer reaches the threshold: the speed vote gives 300 ticks at amplifier 1.
        assertEquals(List.of(300, 1), effect(alice, PotionEffectType.SPEED));
        assertTold("Vote option speed executed!");
        ok("vote", "{option:slow,viewer:v1}");
        ok("vote", "{option:slow,viewer:v2}");
        assertEquals(List.of(100, 2), effect(alice, PotionEffectType.MINING_FATIGUE));
        ok("vote", "{option:boss,viewer:v1}");
        ok("vote", "{option:boss,viewer:v2}");
        assertTrue(hook("status", "{}").get("bossMode").getAsBoolean());
        // vote needs both option and viewer.
        assertEquals("Missing option or viewer parameter", error("vote", "{option:speed}"));
    }

    @Test
    void statusReportsTheGameState() throws Exception {
        load();
        // The reply is compared as exact JSON text, so key order and types matter.
        String status = "{\"success\":true,\"enabled\":true,\"activeBlocks\":%d,\"players\":%d,\"teams\":%d,"
                + "\"bossMode\":%b,\"multiBlockMode\":%b}";
        assertEquals(String.format(status, 0, 0, 0, false, false), hook("status", "{}").toString());
        ok("create", "{player:Alice}");
        hit(0, 65, 0);
        ok("team", "{action:create,teamName:red}");
        ok("bossmode", "{}");
        ok("multiblock", "{}");
        // After one hit and a team, status counts one block, one player, one team and both modes
        // on.
        assertEquals(String.format(status, 1, 1, 1, true, true), hook("status", "{}").toString());
    }

    @Test
    void webhooksWithoutAGameOrWithBadParametersAnswerAnError() throws Exception {
        load("settings.default_block_type", "BEDROCK");
        assertEquals("Unknown action: dance", error("dance", "{}"));
        // All these need a game block and answer the same error without one.
        for (String action : List.of("addhealth", "removehealth", "bossmode", "spawnzombie", "spawnzombiejack",
                "penalty_location_change", "penalty_health_regen")) {
            assertEquals("No block found", error(action, "{}"), action);
        }
        assertEquals("No block found", error("changeblock", "{blockType:STONE}"));
        assertEquals("No block found", error("powerup", "{type:luck}"));
        assertEquals("No active game", error("pauseresume", "{}"));
        // penalty_blindness checks for a player, not a block.
        assertEquals("No active player", error("penalty_blindness", "{}"));
        assertEquals("No block found to use as center", error("multiblock", "{}"));
        assertEquals("Missing player parameter", error("combo", "{}"));
        assertEquals("Player not found", error("combo", "{player:Nobody}"));
        assertEquals("Player not found: Nobody", error("create", "{player:Nobody}"));
        ok("create", "{player:Alice,blockType:NOPE}");
        assertEquals(Material.STONE, at(0, 65, 0)); // BEDROCK is refused as the default block type
        ok("stop", "{}");
        host.run("quit Alice");
        // With nobody online and no position, create has nowhere to build.
        assertEquals("No players online and no location provided", error("create", "{}"));
        // '@a' with nobody online gives its own error.
        assertEquals("No players online", error("create", "{player:'@a'}"));
    }

    @Test
    void aDisabledModuleAnswersDisabled() throws Exception {
        // enabled is a top-level key, not under settings.
        load("enabled", false);
        assertEquals("InfiniteBlock is disabled!", error("create", "{player:Alice}"));
        assertEquals(Material.AIR, at(0, 65, 0));
        // The command reports the disabled module too.
        assertEquals("InfiniteBlock module is not enabled!", command("status"));
    }

    // --- penalties ---

    @Test
    void penaltiesWithADurationTakeEffectAndEndAfterIt() throws Exception {
        start("{player:Alice,health:100}");
        ok("-", "{amount:10}");
        // Regeneration of 5 every 1 s for 1 s: one tick takes 90 to 95.
        ok("penalty_health_regen", "{amount:5,interval:1,duration:1}");
        tick(1);
        assertEquals("95/100", health());
        ok("penalty_regen", "{amount:5,interval:1,duration:1}");
        // The alias adds more; after 20 ticks health is 100, no higher than max.
        tick(20);
        assertEquals("100/100", health());
        // Reduction 0.5 absorbs every other hit: 4 hits do 2 damage, 100 to 98.
        ok("penalty_health_shield", "{reduction:0.5,duration:1}");
        for (int i = 0; i < 4; i++) {
            hit(0, 65, 0);
        }
        assertEquals("98/100", health()); // every other hit is absorbed
        // Reduction 1 absorbs every hit.
        ok("penalty_shield", "{reduction:1,duration:1}");
        hit(0, 65, 0);
        assertEquals("98/100", health());
        ok("penalty_blindness", "{duration:1}");
        // 1 s of blindness is 20 ticks at amplifier 0.
        assertEquals(List.of(20, 0), effect(alice, PotionEffectType.BLINDNESS));
        ok("penalty_slow_breaking", "{duration:1}");
        // penalty_slow_breaking uses amplifier 2, while penalty_slow with level 1 uses amplifier 0
        // (level minus 1).
        assertEquals(List.of(20, 2), effect(alice, PotionEffectType.MINING_FATIGUE));
        ok("penalty_slow", "{duration:1,level:1}");
        assertEquals(List.of(20, 0), effect(alice, PotionEffectType.MINING_FATIGUE));
        ok("penalty_knockback", "{duration:1,strength:2}");
        // Strength 2 gives an x velocity above 1.
        assertTrue(alice.getVelocity().getX() > 1, alice.getVelocity().toString());
        // A gold block makes the moved block easy to find away from the centre.
        ok("changeblock", "{blockType:GOLD_BLOCK,duration:1}");
        assertEquals("Location change penalty applied for 1 seconds", ok("penalty_location", "{duration:1,interval:1}"));
        Location moved = null;
        for (int attempt = 0; attempt < 3 && moved == null; attempt++) { // a teleport tries 10 random spots
            ok("penalty_location_change", "{duration:1,interval:1}");
            tick(1);
            // A gold block off the centre column at y 65 shows the location change took place.
            moved = goldBlockAboveThePlatform();
        }
        assertNotNull(moved);
        // Velocity is zeroed, so any velocity after the ticks comes from the knockback still
        // running.
        alice.setVelocity(new Vector());
        tick(10);
        assertNotEquals(new Vector(), alice.getVelocity()); // the knockback goes on
        // All penalties last 1 s of wall-clock time; the sleep lets them run out and the ticks let
        // the module act on that.
        Thread.sleep(1050);
        tick(20);
        assertEquals(Material.STONE, at(0, 65, 0)); // back at the centre, in its own type
        assertEquals(Material.AIR, moved.getBlock().getType());
        alice.setVelocity(new Vector());
        hit(0, 65, 0);
        hit(0, 65, 0);
        tick(20);
        // Two hits take 98 to 96: no shield absorbs and no regeneration adds any more.
        assertEquals("96/100", health()); // neither shield nor regeneration any more
        // Knockback has ended, so the zeroed velocity stays zero.
        assertEquals(new Vector(), alice.getVelocity());
    }

    @Test
    void aShieldAboveTwoThirdsAbsorbsEveryHit() throws Exception {
        start();
        // Above two thirds, e.g. 0.8, all 3 hits are absorbed and health stays at 200.
        ok("penalty_health_shield", "{reduction:0.8,duration:5}");
        for (int i = 0; i < 3; i++) {
            hit(0, 65, 0);
        }
        assertEquals("200/200", health());
    }

    private Location goldBlockAboveThePlatform() {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // The centre is skipped because the block that belongs there is gold as well.
                if ((x != 0 || z != 0) && at(x, 65, z) == Material.GOLD_BLOCK) {
                    return new Location(world, x, 65, z);
                }
            }
        }
        return null;
    }

    @Test
    void holdTimerMobAndBoostPenaltiesTakeEffectAndEndByTicks() throws Exception {
        start();
        // The boost raises health and max by the amount: 200 + 30 gives 230/230.
        assertEquals("Health boost penalty applied: +30 HP", ok("penalty_health_boost", "{amount:30}"));
        assertEquals("❤ 230 HP", hologram());
        assertEquals("230/230", health()); // max health rises by the boost once
        // Without an amount penalty_boost adds 50: 230 to 280.
        ok("penalty_boost", "{}");
        assertEquals("❤ 280 HP", hologram());
        ok("penalty_mob_spawn", "{mob_type:skeleton,count:2,duration:1}");
        ok("penalty_mob", "{mob_type:dragon,count:1,duration:2}");
        assertTold("Penalty: 2x skeleton spawned!");
        // Two skeletons, and one zombie for the unknown mob type dragon; armor stands and null
        // types are filtered out.
        assertEquals(List.of(EntityType.SKELETON, EntityType.SKELETON, EntityType.ZOMBIE),
                entities(Entity.class).stream().map(Entity::getType).filter(t -> t != null && t != EntityType.ARMOR_STAND)
                        .collect(Collectors.toList()));
        // Health 0 starts the hold; the penalties add 3 and 2 s to the configured 5 s.
        ok("-", "{amount:1000}");
        ok("penalty_hold_timer", "{additional_seconds:3,duration:1}");
        ok("penalty_hold", "{additional_seconds:2,duration:2}");
        tick(10);
        // The action bar shows the seconds required: 5 + 3 + 2 = 10.
        assertActionBar("Hold: 10s");
        tick(20);
        // The 1 s hold penalty has ended: 10 − 3 = 7; the skeletons, also 1 s, are gone and one
        // zombie is left.
        assertActionBar("Hold: 7s");
        assertEquals(1, entities(Mob.class).size());
        tick(20);
        // The 2 s penalties have ended too: 7 − 2 = 5 and no mob remains.
        assertActionBar("Hold: 5s");
        assertTrue(entities(Mob.class).isEmpty());
    }

    // --- events ---

    @Test
    void holdingTheBrokenBlockWinsSavesTheRecordAndBringsTheNextBlockFasterUnderATimePenalty() throws Exception {
        // Hold time 2 s, a block of 2 health, and default_health 50 for the block that follows a
        // win.
        start("{player:Alice,health:2}", "settings.hold_time_required", 2, "settings.default_health", 50);
        ok("penalty_time_speed", "{multiplier:2,duration:3}");
        ok("penalty_time", "{multiplier:1.5,duration:3}");
        // The sidebar shows the remaining seconds of the 3 s time penalty, 3 or 2 depending on how
        // fast the test ran.
        assertTrue(sidebar().matches("(?s).*Time Boost: [23]s.*"), sidebar()); // 3 s, less what has run
        hit(0, 65, 0);
        // Two hits take 2 health to 0 and start the hold.
        hit(0, 65, 0);
        tick(20);
        assertEquals(Material.STONE, at(0, 65, 0)); // held for less than the hold time
        assertActionBar("Hold: 2s");
        Thread.sleep(1000); // one second held counts twice under the time penalty
        tick(20);
        // One second held counts as two under the multiplier, which reaches the 2 s hold time and
        // removes the block as a win.
        assertEquals(Material.AIR, at(0, 65, 0));
        Player.Title title = alice.getTitles().get(alice.getTitles().size() - 1);
        assertEquals("🎉 WON! | New record: 00:01 by Alice!", plain(title.title() + " | " + title.subtitle()));
        assertTold("Block successfully destroyed!");
        YamlConfiguration records = YamlConfiguration.loadConfiguration(
                new File(runFolder, "plugins/MinecraftWebhook/records.yml"));
        // The record stores the holder and the time of 1 s under infiniteblock.player and
        // infiniteblock.time.
        assertEquals("Alice 1", records.getString("infiniteblock.player", "") + " " + records.getLong("infiniteblock.time", 0));
        tick(40);
        // 40 ticks later a new block stands, with default_health 50 instead of the 2 set at
        // create.
        assertEquals(Material.STONE, at(0, 65, 0));
        assertEquals("❤ 50 HP", hologram());
        assertFalse(hit(0, 65, 0));
        assertEquals("49/50", health()); // the next block is the game block
        assertActionBar("Wins: 1");
        // The time penalty line is gone from the sidebar after the win.
        assertFalse(sidebar().contains("Time Boost"), sidebar());
    }

    @Test
    void aReturningPlayerGetsTheGameDisplayBack() throws Exception {
        // Hold time 0 makes a block at zero health win at once.
        start("{player:Alice}", "settings.hold_time_required", 0);
        host.run("quit Alice");
        tick(20);
        host.run("join Alice");
        alice = server.getPlayerExact("Alice"); // a new object, with the server's main scoreboard
        tick(20);
        assertNotNull(alice.getScoreboard().getObjective("infiniteblock"));
        ok("-", "{amount:5}");
        tick(10);
        assertActionBar("❤ 195 HP");
        ok("-", "{amount:1000}");
        // 80 ticks are enough for the win and the next block.
        tick(80);
        assertEquals(Material.STONE, at(0, 65, 0)); // the next block after the win
        ok("pauseresume", "{}");
        host.run("quit Alice");
        // Rejoining while paused must still give back the display, which shows the new block's 200
        // after resume.
        host.run("join Alice"); // while the game is paused
        alice = server.getPlayerExact("Alice");
        ok("pauseresume", "{}");
        tick(10);
        assertActionBar("❤ 200 HP");
    }

    // --- the /inf_block command ---

    @Test
    void commandRunsTheGameForAPlayer() throws Exception {
        load();
        // The arguments are health, then block type.
        assertEquals("Block created with 120 health", command("create 120 GOLD_BLOCK"));
        assertEquals(Material.GOLD_BLOCK, at(0, 65, 0));
        tick(3);
        assertEquals("Added 30 health. Current: 150", command("+ 30"));
        // add, like remove, defaults to 100.
        assertEquals("Added 100 health. Current: 250", command("add"));
        assertEquals("Removed 50 health. Current: 200", command("- 50"));
        assertEquals("Removed 100 health. Current: 100", command("remove"));
        assertEquals("Health set to 42", command("set 42"));
        // A set without health answers with its usage line.
        assertEquals("Usage: /inf_block set <health>", command("set"));
        assertEquals("Block type changed to OBSIDIAN", command("changeblock obsidian"));
        assertEquals(Material.OBSIDIAN, at(0, 65, 0));
        assertEquals("Usage: /inf_block changeblock <block-type>", command("changeblock"));
        assertEquals("InfiniteBlock game paused", command("pauseresume"));
        assertEquals("InfiniteBlock game stopped", command("stop"));
        assertEquals(Material.AIR, at(0, 65, 0));
    }

    @Test
    void commandRunsTheViewerActionsAndShowsLeaderboardAndStatus() throws Exception {
        start();
        assertEquals("Breaking slowed for 3 seconds", command("slow 3"));
        assertEquals(List.of(60, 2), effect(alice, PotionEffectType.MINING_FATIGUE));
        assertEquals("Breaking sped up for 10 seconds", command("fast"));
        assertEquals("Zombie spawned with name Zed", command("zombie Zed"));
        assertEquals("Zombie with pumpkin head spawned with name Viewer", command("zombie_jack"));
        assertEquals(2, entities(Zombie.class).size());
        assertEquals("Pickaxe given!", command("pickaxe"));
        // The extra pickaxe lands in inventory slot 1.
        assertEquals(Material.DIAMOND_PICKAXE, alice.getInventory().getItem(1).getType());
        // powerup without arguments lists the types.
        assertEquals("Types: SPEED, DAMAGE, REGEN, STRENGTH, LUCK", command("powerup"));
        assertEquals("Power-up LUCK activated for 5 seconds", command("powerup luck 5"));
        // luck for 5 s gives 100 ticks at amplifier 1.
        assertEquals(List.of(100, 1), effect(alice, PotionEffectType.LUCK));
        // Before any hit there is no combo.
        assertEquals("No active combo", command("combo"));
        hit(0, 65, 0);
        command("combo");
        // A combo of 1 shows multiplier 0.
        assertTold("Combo: 1\nMultiplier: 0");
        assertTrue(command("team create").startsWith("Usage: /inf_block team"));
        assertEquals("Team red created", command("team create red"));
        assertEquals("Player Bob joined team red", command("team join red Bob"));
        command("team stats red");
        // Bob is a member but never hit, so the team's damage is 0.
        assertTold("=== Team red ===\nMembers: 1\nTotal Damage: 0");
        assertEquals("Boss mode activated with 4 phases", command("bossmode 4"));
        assertEquals("Multi-block mode activated", command("multiblock"));
        assertEquals("1. Alice - 1 DMG (1 hits)", command("leaderboard 1"));
        // The message count before the command, so only the status lines are compared.
        int before = alice.getMessages().size();
        command("status");
        assertEquals(List.of("=== InfiniteBlock Status ===", "Enabled: Yes", "Active Blocks: 1", "Players: 1",
                "Teams: 1", "Boss Mode: Active", "Multi-Block Mode: Active"), alice.getMessages()
                .subList(before, alice.getMessages().size()).stream().map(m -> plain(m)).collect(Collectors.toList()));
    }

    @Test
    void commandHelpsRefusesPlayerOnlyCommandsOnTheConsoleAndCompletesTabs() throws Exception {
        load();
        // An empty argument shows the help.
        command("");
        assertTold("=== InfiniteBlock Commands ===");
        // Cleared so the next checks see only what follows.
        alice.getMessages().clear();
        // An unknown command prints its error and then the help, whose last line is the status
        // entry.
        assertEquals("/inf_block status - Show status", command("dance"));
        assertTold("Unknown command: dance");
        ConsoleCommandSender console = server.getConsoleSender();
        // These commands need a player and are refused from the console.
        for (String playerOnly : List.of("create", "pickaxe", "combo")) {
            server.dispatchCommand(console, "inf_block " + playerOnly);
            assertEquals("This command can only be used by players!", last(console.getMessages()), playerOnly);
        }
        // stop works from the console.
        server.dispatchCommand(console, "inf_block stop");
        assertEquals("InfiniteBlock game stopped", last(console.getMessages()));
        PluginCommand inf = server.getPluginCommand("inf_block");
        // An empty first argument completes to 20 choices.
        assertEquals(20, inf.getTabCompleter().onTabComplete(alice, inf, "inf_block", new String[] {""}).size());
        // Completion filters by prefix: "p" gives three commands, "d" after changeblock gives
        // DIAMOND_BLOCK, "s" after powerup two types, "l" after team gives leave, and stop takes
        // no further argument.
        assertEquals("[pauseresume, pickaxe, powerup] [DIAMOND_BLOCK] [SPEED, STRENGTH] [leave] []",
                List.of(new String[] {"p"}, new String[] {"changeblock", "d"}, new String[] {"powerup", "s"},
                        new String[] {"team", "l"}, new String[] {"stop", ""}).stream()
                        .map(args -> inf.getTabCompleter().onTabComplete(alice, inf, "inf_block", args).toString())
                        .collect(Collectors.joining(" ")));
    }
}
