/*
 * Runs the Skyrunner module end to end inside an ExampleHost and checks its behaviour. Each test
 * writes a skyrunner.yml, loads the module by class name and joins Alex. It then sends webhook
 * commands through host.run and checks the JSON reply, the world's blocks and entities, Alex's
 * state and the host's best time. Time passes only through tick, one server tick per call, with 20
 * ticks to a second, so timing assertions count exact ticks. The helpers share the host, server,
 * world and alex fields, which start reassigns, so a test that calls start again works on a fresh
 * host.
 */
package com.tortadex.minigames.skyrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortadex.webhook.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Skyrunner as the host runs it: loaded by class name, driven by webhooks, player actions and server ticks.
 * Unless a test says otherwise, the course is at y = 150, Alex stands on the start block (0, 150, 0) and the
 * first path runs along +x to the finish (10, 150, 0).
 */
class SkyrunnerPluginTest {
    /**
     * Written as game_height by setUp, so course blocks sit at y = 150 and a player standing on
     * the course has his feet at y = 151.
     */
    private static final int Y = 150;

    /**
     * JUnit gives each test a fresh directory, used both for the config file and as the host's
     * folder, so no best time or setting carries over between tests.
     */
    @TempDir
    Path folder;
    private ExampleHost host;
    private Server server;
    private World world;
    private Player alex;

    @BeforeEach
    void setUp() throws Exception {
        // Course at y = 150, no random paths queued at creation, and every path built at once
        // without animation.
        start(Y, 0, false);
    }

    /** Starts the host with the module (paths animated or built at once, a 1 s countdown) and Alex online at (0.5, 64, 0.5). */
    private void start(int gameHeight, int initialPathCount, boolean animate) throws Exception {
        // The config is written before the host is built, so the module finds these settings when
        // it is loaded. For example, start(120, 3, false) writes game_height 120 and
        // initial_path_count 3.
        Path config = folder.resolve("plugins/MinecraftWebhook/minigames/skyrunner.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "settings:\n  animate_blocks: " + animate + "\n  timer_seconds: 1\n  game_height: " + gameHeight
                + "\n  initial_path_count: " + initialPathCount + "\n");
        host = new ExampleHost(folder.toFile());
        // loadModule answers null when the module cannot be loaded, which fails the test here
        // before any webhook is sent.
        assertNotNull(host.getPlugin().getModuleManager().loadModule(SkyrunnerPlugin.class.getName()));
        server = host.getServer();
        world = server.getWorld("world");
        host.run("join Alex");
        // Looked up again on every start, because each host creates its own player object.
        alex = server.getPlayerExact("Alex");
    }

    /**
     * The params JSON is passed through as raw text after the action name, and the host's reply is
     * parsed as a JSON object.
     */
    private JsonObject webhook(String action, String params) {
        return JsonParser.parseString(host.run("skyrunner " + action + " " + params)).getAsJsonObject();
    }

    private void expectSuccess(String message, String action, String params) {
        JsonObject reply = webhook(action, params);
        // The reply::toString supplier puts the whole reply into the failure message, and it is
        // only built if the assertion fails.
        assertTrue(reply.get("success").getAsBoolean(), reply::toString);
        assertEquals(message, reply.get("message").getAsString());
    }

    private void expectError(String error, String action, String params) {
        JsonObject reply = webhook(action, params);
        // Failed replies carry their text under "error", not "message", so the two helpers read
        // different fields.
        assertEquals(false, reply.get("success").getAsBoolean(), reply::toString);
        assertEquals(error, reply.get("error").getAsString());
    }

    private void createGame() {
        // Only the player is given, so the course takes x and z from Alex's position (0.5, 64,
        // 0.5) and y from game_height, which puts the start block at (0, 150, 0).
        expectSuccess("Game started!", "game_create", "{\"player\":\"Alex\"}");
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /**
     * Moves Alex there. The module reads the player's location, which (on a server as on the stand-in) is still
     * the old one while PlayerMoveEvent runs, so a second move event in place lets it see where he arrived.
     */
    private void walk(double x, double y, double z) {
        host.run("move Alex " + x + " " + y + " " + z);
        host.run("move Alex " + x + " " + y + " " + z);
    }

    /** Walks Alex onto the course block (x, 150, z). */
    private void standOn(int x, int z) {
        // Adds 0.5 to centre Alex on the block and 1 to stand on its top. For example, standOn(10,
        // 0) walks to (10.5, 151, 0.5), the first finish.
        walk(x + 0.5, Y + 1, z + 0.5);
    }

    private Material at(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    /** The course blocks (fromX..toX, 150, z). */
    private List<Material> row(int fromX, int toX, int z) {
        // Both ends are inclusive, so row(0, 10, 0) gives 11 entries, the same length as
        // firstPath.
        List<Material> types = new ArrayList<>();
        for (int x = fromX; x <= toX; x++) {
            types.add(at(x, Y, z));
        }
        return types;
    }

    /** The first path: start block, nine path blocks, finish. */
    private List<Material> firstPath(Material start, Material path) {
        // Index 0 holds the start block, 1 to 9 the path, and 10 the REDSTONE_BLOCK finish. Tests
        // pass GOLD_BLOCK as start because that is what a fresh course shows.
        List<Material> types = new ArrayList<>(Collections.nCopies(11, path));
        types.set(0, start);
        types.set(10, Material.REDSTONE_BLOCK);
        return types;
    }

    private void assertStandsAbove(int x, int z) {
        Location at = alex.getLocation();
        // Compares whole block coordinates, so any point inside the block above (x, 150, z)
        // passes, and the full location is shown on failure.
        assertEquals(List.of(x, Y + 1, z), List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), at::toString);
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            // isInstance also matches subtypes, so entities(Mob.class) collects zombies, creepers
            // and every other mob kind together.
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * All bounds are inclusive. A box whose lower corner lies above its upper corner on any axis
     * counts nothing.
     */
    private int countInBox(Material type, int x1, int y1, int z1, int x2, int y2, int z2) {
        int count = 0;
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    count += at(x, y, z) == type ? 1 : 0;
                }
            }
        }
        return count;
    }

    /** The best time the host keeps for Skyrunner, null before the first win. */
    private String record() {
        return host.getPlugin().getRecordManager().getFormattedBestTime("Skyrunner");
    }

    private void fire(DamageCause cause) {
        // Fires 100 damage at Alex with the given cause and requires the module to cancel the
        // event.
        assertTrue(server.getPluginManager().callEvent(new EntityDamageEvent(alex, cause, 100)).isCancelled());
    }

    // --- game actions ---

    @Test
    void createBuildsTheCourseAtTheGameHeightAndEquipsThePlayer() throws Exception {
        // Replaces the setUp host with one whose course height is 120 and which queues three
        // random paths when a game is created.
        start(120, 3, false);
        // Creative first, so the survival check below shows that create switches the mode.
        alex.setGameMode(GameMode.CREATIVE);
        // The course takes x and z from these params (100, -50) but its height from game_height
        // 120, not y = 70.
        expectSuccess("Game started!", "create",
                "{\"x\":100,\"y\":70,\"z\":-50,\"world\":\"world\",\"player\":\"Alex\"}");

        List<Material> course = new ArrayList<>();
        for (int x = 100; x <= 110; x++) {
            course.add(at(x, 120, -50));
        }
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), course);
        Location spawn = alex.getLocation();
        // Alex is placed one block above the start block (100, 120, -50).
        assertEquals(List.of(100, 121, -50), List.of(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ()));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        ItemStack sword = alex.getInventory().getItem(0);
        assertEquals(Material.WOODEN_SWORD, sword.getType());
        assertTrue(sword.getItemMeta().isUnbreakable());
        assertEquals(Material.WIND_CHARGE, alex.getInventory().getItem(1).getType());
        assertEquals(64, alex.getInventory().getItem(1).getAmount());
        assertNotNull(alex.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // One tick passes before the action bar is read, and the bar then shows the three queued
        // paths.
        tick(1);
        // the three random paths wait in the queue
        assertTrue(alex.getActionBar().contains("Paths: 3") && alex.getActionBar().contains("Wins: 0"),
                alex.getActionBar());
    }

    @Test
    void stopRemovesTheCourseRestoresTheBlocksAndGivesThePlayerBack() {
        // Glass stands where the fifth path block will go. Create overwrites it with stone, and
        // stop must put the glass back while the other course blocks return to air.
        world.getBlockAt(5, Y, 0).setType(Material.GLASS);
        alex.setGameMode(GameMode.CREATIVE);
        createGame();
        assertEquals(Material.STONE, at(5, Y, 0));

        expectSuccess("Game stopped and deleted", "game_stop", "{}");
        assertEquals(List.of(Material.AIR, Material.GLASS, Material.AIR), List.of(at(0, Y, 0), at(5, Y, 0), at(10, Y, 0)));
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertNull(alex.getInventory().getItem(0));
        assertNull(alex.getScoreboard().getObjective(DisplaySlot.SIDEBAR));

        createGame();
        // The rain is given 30 seconds, so it is still running when the game stops. The 100 ticks
        // afterwards show that no TNT is dropped once the game is gone.
        expectSuccess("Penalty applied: TNT Rain", "penalty_tntrain", "{\"level\":2,\"duration\":30}");
        expectSuccess("Game stopped and deleted", "stop", "{}");
        assertEquals(List.of(Material.AIR, Material.GLASS, Material.AIR), List.of(at(0, Y, 0), at(5, Y, 0), at(10, Y, 0)));
        tick(100); // the rain ends with the game
        assertEquals(List.of(), entities(TNTPrimed.class));
    }

    @Test
    void pauseResumeFreezesMovementAndTheCountdown() {
        createGame();
        standOn(10, 0);
        // Alex is paused on the finish, so the countdown had already begun.
        expectSuccess("Game paused", "game_pauseresume", "{}");
        // While paused, the move is undone and Alex stays above the finish.
        walk(5.5, Y + 1, 0.5);
        assertStandsAbove(10, 0);
        // 100 ticks are far longer than the 1-second countdown, yet no record appears, so the
        // countdown is frozen too.
        tick(100);
        assertNull(record());

        expectSuccess("Game resumed", "game_pauseresume", "{}");
        // 30 ticks after resuming are enough for the countdown to finish and save a best time.
        tick(30);
        assertNotNull(record());
    }

    @Test
    void winSavesTheRecordAndRestartsTheCourseWhereThePlayerStands() {
        createGame();
        // Alex stands mid-path at (5, 0). game_win wins at once without his reaching the finish.
        walk(5.5, Y + 1, 0.5);
        expectSuccess("Win triggered", "game_win", "{}");
        assertNotNull(record());
        assertTrue(alex.getScoreboard().getObjective(DisplaySlot.SIDEBAR).getScores().containsKey("Record: " + record()));

        // After 41 ticks the new course stands with its start block under Alex at x = 5 and its
        // finish at x = 15, and the old start at x = 0 is air.
        tick(41);
        assertEquals(Material.AIR, at(0, Y, 0));
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), row(5, 15, 0));
        assertEquals(Material.WOODEN_SWORD, alex.getInventory().getItem(0).getType());
        assertTrue(alex.getActionBar().contains("Wins: 1"), alex.getActionBar());
    }

    @Test
    void resetRebuildsTheCourseAtThePlayerAndKeepsHimPlaying() {
        createGame();
        walk(5.5, Y + 1, 0.5);
        // Unlike a win, reset rebuilds at once with no ticks between, again starting at Alex's
        // block (5, 0).
        expectSuccess("Game reset", "game_reset", "{}");

        assertEquals(Material.AIR, at(0, Y, 0));
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), row(5, 15, 0));
        assertStandsAbove(5, 0);
        assertEquals(Material.WOODEN_SWORD, alex.getInventory().getItem(0).getType());
        // the new game runs: its finish starts the countdown, which wins
        standOn(15, 0);
        tick(30);
        assertNotNull(record());
    }

    // --- paths ---

    @Test
    void aQueuedPathIsBuiltWhenThePlayerReachesTheFinish() {
        createGame();
        // Length 4 to the right: from the finish (10, 0) the blocks run along +z at z = 1 to 4,
        // with every second block open and the finish at z = 4.
        expectSuccess("Path added: dotted", "path_dotted",
                "{\"length\":4,\"direction\":\"right\",\"material\":\"emerald_block\"}");
        // A queued path is not built until the player reaches the current finish.
        assertEquals(Material.AIR, at(10, Y, 1));

        standOn(10, 0);
        // The finish he reached becomes the new start block.
        assertEquals(Material.GOLD_BLOCK, at(10, Y, 0));
        assertEquals(List.of(Material.EMERALD_BLOCK, Material.AIR, Material.EMERALD_BLOCK, Material.REDSTONE_BLOCK),
                List.of(at(10, Y, 1), at(10, Y, 2), at(10, Y, 3), at(10, Y, 4)));
        // the path run before is gone
        assertEquals(List.of(Material.AIR, Material.AIR), List.of(at(0, Y, 0), at(5, Y, 0)));
    }

    @Test
    void animatedStairsAndParkourPathsStandBlockByBlock() throws Exception {
        // Animated building places blocks over several ticks, so each check below first waits 25
        // ticks.
        start(Y, 0, true);
        createGame();
        tick(25);
        expectSuccess("Path added: stairs_up", "path_stairs_up", "{\"length\":10}");
        expectSuccess("Path added: parkour", "path_parkour", "{\"length\":10}");
        standOn(10, 0);
        tick(25);
        // one step up every three blocks, the finish on the last
        List<Material> stairs = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Integer division raises the stairs one block every three. For i = 0..2 y is 150, for
            // 3..5 it is 151, for 6..8 it is 152, and for i = 9 it is 153, the finish at (20, 153,
            // 0).
            stairs.add(at(11 + i, Y + i / 3, 0));
        }
        List<Material> expected = new ArrayList<>(Collections.nCopies(9, Material.STONE));
        expected.add(Material.REDSTONE_BLOCK);
        assertEquals(expected, stairs);

        // Stands on the stairs' finish at y = 153, which is where the parkour starts.
        walk(20.5, Y + 4, 0.5);
        tick(25);
        // the parkour's random turns differ, but its blocks stand along the way (every third left open), not only the first
        int parkour = countInBox(Material.STONE, 21, Y + 3, -10, 30, Y + 3, 10);
        assertTrue(parkour > 1 && parkour <= 6, "parkour blocks: " + parkour);
        assertEquals(1, countInBox(Material.REDSTONE_BLOCK, 21, Y + 3, -10, 30, Y + 3, 10));
    }

    @Test
    void tunnelLavaAndSpikePathsKeepTheirWallsAndObstaclesBesideTheWay() {
        createGame();
        // Tunnel and lava are queued without a length and come out ten blocks long, running from x
        // = 11 to 20 and from 21 to 30.
        expectSuccess("Path added: tunnel", "tunnel", "{}");
        expectSuccess("Path added: lava", "lava", "{}");
        expectSuccess("Path added: spikes", "spikes", "{\"length\":50}");
        standOn(10, 0);
        // glass walls on both sides, nothing over the floor
        assertEquals(List.of(10, 0, 10), List.of(countInBox(Material.GLASS, 11, Y + 1, -1, 20, Y + 1, -1),
                countInBox(Material.GLASS, 11, Y + 1, 0, 20, Y + 1, 0), countInBox(Material.GLASS, 11, Y + 1, 1, 20, Y + 1, 1)));
        // The tunnel's finish at (20, 0) starts the lava path.
        standOn(20, 0);
        List<Material> lava = new ArrayList<>(Collections.nCopies(9, Material.MAGMA_BLOCK));
        lava.add(Material.REDSTONE_BLOCK);
        assertEquals(lava, row(21, 30, 0));
        // The floor row z = 0 holds only magma and the finish, so all ten lava blocks lie in the
        // side rows z = -1 and z = 1.
        assertEquals(10, countInBox(Material.LAVA, 21, Y, -1, 30, Y, 1));
        standOn(30, 0);
        List<Material> spikes = row(31, 80, 0);
        // Spikes of length 50 cover x = 31 to 80: 49 stone blocks in the way, the finish last, and
        // cacti only beside the way.
        assertEquals(49, Collections.frequency(spikes, Material.STONE), spikes::toString);
        assertTrue(countInBox(Material.CACTUS, 31, Y, -1, 80, Y, 1) > 0);
    }

    @Test
    void directPathNamesQueueTheirPathTypes() {
        createGame();
        // Pairs of action name and expected path type. cobweb gives web, and right and left both
        // give forward.
        String names = "forward=forward straight=straight dotted=dotted hole=hole platform=platform ice=ice"
                + " soulsand=soulsand trap=trap gap=gap spikes=spikes web=web cobweb=web tunnel=tunnel"
                + " stairs_up=stairs_up stairs_down=stairs_down lava=lava parkour=parkour right=forward left=forward";
        for (String pair : names.split(" ")) {
            String[] nameAndType = pair.split("=");
            expectSuccess("Path added: " + nameAndType[1], nameAndType[0], "{}");
        }
        // PathType.fromString answers FORWARD for a name it does not know
        expectSuccess("Path added: forward", "path_nosuchpath", "{}");
        tick(1);
        assertTrue(alex.getActionBar().contains("Paths: 20"), alex.getActionBar());
    }

    // --- penalties ---

    @Test
    void aPotionPenaltyTakesEffectAndEndsAfterItsDuration() {
        createGame();
        // Level 2 becomes amplifier 1, and 1 second becomes 20 ticks.
        expectSuccess("Penalty applied: Slowness", "penalty_slowness", "{\"level\":2,\"duration\":1}");
        PotionEffect slowness = alex.getActivePotionEffects().iterator().next();
        assertEquals(List.of(PotionEffectType.SLOWNESS, 1, 20),
                List.of(slowness.getType(), slowness.getAmplifier(), slowness.getDuration()));
        // After 19 ticks the effect is still on, and the 20th tick removes it.
        tick(19);
        assertTrue(alex.hasPotionEffect(PotionEffectType.SLOWNESS));
        tick(1);
        assertTrue(alex.getActivePotionEffects().isEmpty());

        // the same penalty again while it runs adds its duration, to the potion too
        expectSuccess("Penalty applied: Slowness", "penalty_slowness", "{\"level\":2,\"duration\":1}");
        tick(10);
        // Reapplying 10 ticks into the second run stretches the penalty to 40 ticks from its
        // start, so it ends 30 ticks later. The potion itself is given 40 ticks.
        expectSuccess("Penalty applied: Slowness", "penalty_slowness", "{\"level\":2,\"duration\":1}");
        assertEquals(40, alex.getActivePotionEffects().iterator().next().getDuration());
        tick(29);
        assertTrue(alex.hasPotionEffect(PotionEffectType.SLOWNESS));
        tick(1);
        assertTrue(alex.getActivePotionEffects().isEmpty());
    }

    @Test
    void directPenaltyNamesApplyTheirPenalties() {
        createGame();
        // Ten entries, the most Map.of accepts. Its iteration order is unspecified, which does not
        // matter because each penalty is checked on its own.
        Map.of("speed", "Speed Boost", "slowness", "Slowness", "blindness", "Blindness", "levitation", "Levitation",
                "poison", "Poison", "lightning", "Lightning Strike", "spawnmobs", "Spawn Mobs",
                "multipath", "Multi-Path Challenge", "traparea", "Trap Area", "shuffle", "Block Shuffle")
                .forEach((name, penalty) -> expectSuccess("Penalty applied: " + penalty, name, "{}"));
        // Only the five potion penalties leave an effect that can be checked afterwards.
        for (PotionEffectType type : List.of(PotionEffectType.SPEED, PotionEffectType.SLOWNESS,
                PotionEffectType.BLINDNESS, PotionEffectType.LEVITATION, PotionEffectType.POISON)) {
            assertTrue(alex.hasPotionEffect(type), type::toString);
        }
    }

    @Test
    void damageLightningTeleportAndReversePenaltiesActOnThePlayer() {
        createGame();
        expectSuccess("Penalty applied: Instant Damage", "penalty_damage", "{\"level\":3}");
        // Level 3 takes health from 20 down to 14.
        assertEquals(14.0, alex.getHealth());
        expectSuccess("Penalty applied: Lightning Strike", "penalty_lightning", "{}");
        // Lightning takes another 0.1, compared with a tolerance because of double rounding.
        assertEquals(13.9, alex.getHealth(), 1e-9);

        walk(5.5, Y + 1, 0.5);
        // Teleport Back returns Alex from (5, 0) to the start block's column (0, 0).
        expectSuccess("Penalty applied: Teleport Back", "penalty_teleport", "{}");
        assertEquals(List.of(0, 0), List.of(alex.getLocation().getBlockX(), alex.getLocation().getBlockZ()));

        // reverse controls turns the player's motion around every tick for its duration (1 s)
        alex.setVelocity(new Vector(1, 0, 0));
        expectSuccess("Penalty applied: Reverse Controls", "penalty_reverse", "{\"duration\":1}");
        tick(1);
        // A velocity of +1 along x comes back as -0.5 one tick later.
        assertEquals(-0.5, alex.getVelocity().getX());
        // Still reversed at tick 17, but no longer at tick 28, once the 20-tick duration has
        // passed.
        tick(15);
        alex.setVelocity(new Vector(1, 0, 0));
        tick(1);
        assertEquals(-0.5, alex.getVelocity().getX());
        tick(10);
        alex.setVelocity(new Vector(1, 0, 0));
        tick(1);
        assertEquals(1.0, alex.getVelocity().getX());
    }

    @Test
    void mobTntFakeBlockAndMultiPathPenaltiesComeAndGo() {
        createGame();
        // Level 2 spawns two mobs, both targeting Alex.
        expectSuccess("Penalty applied: Spawn Mobs", "penalty_spawnmobs", "{\"level\":2}");
        expectSuccess("Penalty applied: Fake Blocks", "penalty_fakeblocks", "{\"level\":3}");
        expectSuccess("Penalty applied: TNT Rain", "penalty_tntrain", "{\"level\":2,\"duration\":1}");
        expectSuccess("Penalty applied: Multi-Path Challenge", "penalty_multipath", "{\"level\":2}");
        tick(1);
        List<Mob> mobs = entities(Mob.class);
        assertEquals(2, mobs.size());
        mobs.forEach(mob -> assertEquals(alex, mob.getTarget()));
        // Level 3 places between one and three barriers within three blocks of Alex, from one to
        // three blocks above the course.
        int fakeBlocks = countInBox(Material.BARRIER, -3, Y + 1, -3, 3, Y + 3, 3);
        assertTrue(fakeBlocks >= 1 && fakeBlocks <= 3, "fake blocks: " + fakeBlocks);
        assertEquals(2, entities(TNTPrimed.class).size());
        // Level 2 drops two TNT, each at least eleven blocks above the course.
        entities(TNTPrimed.class).forEach(tnt -> assertTrue(tnt.getLocation().getY() >= Y + 11));
        // Level 2 of Multi-Path queues two paths.
        assertTrue(alex.getActionBar().contains("Paths: 2"), alex.getActionBar());

        // After 600 ticks (30 s) the mobs, TNT and barriers are all gone, and the first path is
        // unchanged.
        tick(600);
        assertEquals(List.of(), entities(Mob.class));
        assertEquals(List.of(), entities(TNTPrimed.class));
        assertEquals(0, countInBox(Material.BARRIER, -3, Y + 1, -3, 3, Y + 3, 3));
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), row(0, 10, 0));
    }

    @Test
    void trapIceAndShufflePenaltiesChangeTheBlocksAroundThePlayer() {
        createGame();
        // The trap centres on Alex at (3, 0), so the 3x3 box x = 2..4, z = -1..1 is recorded
        // before it is applied.
        walk(3.5, Y + 1, 0.5);
        List<Material> before = new ArrayList<>();
        for (int z = -1; z <= 1; z++) {
            before.addAll(row(2, 4, z));
        }
        expectSuccess("Penalty applied: Trap Area", "penalty_traparea", "{\"level\":1}");
        for (int z = -1, i = 0; z <= 1; z++) {
            for (Material type : row(2, 4, z)) {
                Material old = before.get(i++);
                // Each trapped block is either unchanged or has turned to TNT or magma.
                assertTrue(type == old || type == Material.TNT || type == Material.MAGMA_BLOCK, type::toString);
            }
        }

        walk(6.5, Y + 1, 0.5);
        expectSuccess("Penalty applied: Ice Walk", "penalty_icewalk", "{\"duration\":1}");
        tick(1);
        // Ice appears under Alex one tick after Ice Walk starts.
        assertEquals(Material.ICE, at(6, Y, 0));
        walk(7.5, Y + 1, 0.5);
        tick(40);
        // After 40 more ticks, past the one-second duration, the block at x = 7 is still stone.
        assertEquals(Material.STONE, at(7, Y, 0));

        walk(9.5, Y + 1, 0.5);
        List<Material> unshuffled = row(8, 10, 0);
        expectSuccess("Penalty applied: Block Shuffle", "penalty_shuffle", "{\"level\":1}");
        List<Material> shuffled = row(8, 10, 0);
        // Shuffle near (9, 0) keeps the same blocks in x = 8..10, two stone and the finish, though
        // perhaps in another order.
        assertEquals(2, Collections.frequency(shuffled, Material.STONE), shuffled::toString);
        assertEquals(1, Collections.frequency(shuffled, Material.REDSTONE_BLOCK), shuffled::toString);

        // 201 ticks have now passed since the trap was set, 1 + 40 + 160.
        tick(160);
        // the traps are gone after 10 seconds, the ice after 3: the path is there again
        assertEquals(0, countInBox(Material.TNT, 2, Y, -1, 4, Y, 1) + countInBox(Material.MAGMA_BLOCK, 2, Y, -1, 4, Y, 1));
        assertEquals(Material.STONE, at(6, Y, 0));
        // 200 ticks after the shuffle the original order must be back.
        tick(40);
        // the shuffled course is put back in order after 10 seconds
        assertEquals(unshuffled, row(8, 10, 0));
    }

    @Test
    void aTrapAreaGivesTheFloorBackAfterTenSeconds() {
        createGame();
        // A platform path gives a floor at least three blocks wide, so z = -1..1 at x = 11..19 is
        // recorded around Alex at (15, 0).
        expectSuccess("Path added: platform", "platform", "{}");
        standOn(10, 0);
        walk(15.5, Y + 1, 0.5);
        List<Material> floor = new ArrayList<>();
        for (int z = -1; z <= 1; z++) {
            floor.addAll(row(11, 19, z));
        }
        expectSuccess("Penalty applied: Trap Area", "penalty_traparea", "{\"level\":4}");
        // Exactly 200 ticks (10 s) after a level 4 trap, every floor block is as before.
        tick(200);
        List<Material> after = new ArrayList<>();
        for (int z = -1; z <= 1; z++) {
            after.addAll(row(11, 19, z));
        }
        assertEquals(floor, after);
    }

    // --- settings ---

    @Test
    void timerSettingSetsTheCountdownLength() {
        createGame();
        expectSuccess("Timer set to 5 seconds", "settings_timer", "{\"seconds\":5}");
        standOn(10, 0);
        tick(1);
        // The countdown shows its first title one tick after Alex reaches the finish.
        assertEquals("§e§l5", alex.getTitles().get(0).title());
        // each second once, the last three stretched to 25, 30 and 40 ticks, then the win
        tick(134);
        assertNull(record());
        tick(1);
        assertNotNull(record());
        assertEquals(List.of("§e§l5", "§e§l4", "§c§l3", "§c§l2", "§c§l1", "§c§l0"),
                alex.getTitles().stream().map(Player.Title::title).toList());
    }

    @Test
    void checkpointSettingOffLeavesTheStartAsTheOnlyCheckpoint() {
        createGame();
        // With checkpoints off, reaching a finish does not move the checkpoint.
        expectSuccess("Checkpoint disabled", "settings_checkpoint", "{\"enabled\":false}");
        expectSuccess("Path added: forward", "forward", "{\"length\":2}");
        standOn(10, 0);
        assertEquals(List.of(Material.STONE, Material.STONE, Material.REDSTONE_BLOCK), row(10, 12, 0));
        // Void damage after reaching (10, 0) returns Alex to the start (0, 0), not to (10, 0) as
        // in the test with checkpoints on.
        fire(DamageCause.VOID);
        assertStandsAbove(0, 0);
    }

    @Test
    void materialSettingIsTheDefaultOfPlainPathsOnly() {
        createGame();
        expectSuccess("Default material set to DIAMOND_BLOCK", "settings_material", "{\"type\":\"diamond_block\"}");
        expectSuccess("Path added: forward", "forward", "{\"length\":2}");
        expectSuccess("Path added: ice", "ice", "{\"length\":2}");
        standOn(10, 0);
        // The forward path uses the chosen DIAMOND_BLOCK for its one block before the finish.
        assertEquals(List.of(Material.DIAMOND_BLOCK, Material.REDSTONE_BLOCK), row(11, 12, 0));
        standOn(12, 0);
        // The ice path keeps its own material despite the setting.
        assertEquals(List.of(Material.ICE, Material.REDSTONE_BLOCK), row(13, 14, 0));
    }

    @Test
    void pathLengthSettingsSetTheLengthOfPathsQueuedWithoutOne() {
        createGame();
        expectSuccess("Path length set to 3", "settings_pathlength", "{\"length\":3}");
        // With no length given, "right" is built three blocks long along +z: two stone and the
        // finish at z = 3, with nothing at z = 4.
        expectSuccess("Path added: forward", "right", "{}");
        standOn(10, 0);
        assertEquals(List.of(Material.STONE, Material.STONE, Material.REDSTONE_BLOCK, Material.AIR),
                List.of(at(10, Y, 1), at(10, Y, 2), at(10, Y, 3), at(10, Y, 4)));

        expectSuccess("Path size set to 4", "changesize", "{\"size\":4}");
        expectSuccess("Path size set to 5", "setpathsize", "{\"size\":5}");
        // All three actions set the same length, so the last one, 2, applies to the next path.
        expectSuccess("Path size set to 2", "setpathlength", "{\"length\":2}");
        expectSuccess("Path added: forward", "path_forward", "{}");
        // From that finish at (10, 3), the new path runs along +x with one stone block and the
        // finish at x = 12.
        standOn(10, 3);
        assertEquals(List.of(Material.STONE, Material.REDSTONE_BLOCK, Material.AIR), List.of(at(11, Y, 3), at(12, Y, 3), at(13, Y, 3)));
    }

    // --- spawns and boosts ---

    @Test
    void spawnsAndBoostsReachThePlayerAndTheFinish() {
        createGame();
        expectSuccess("Spawned 2 TNT", "tnt", "{\"count\":2}");
        List<TNTPrimed> tnt = entities(TNTPrimed.class);
        assertEquals(2, tnt.size());
        // TNT spawns at y = 153, two blocks above Alex's feet.
        tnt.forEach(primed -> assertEquals(Y + 3.0, primed.getLocation().getY()));

        expectSuccess("Spawned 2 zombie", "spawn_zombie", "{\"count\":2}");
        String mobs = "zombie skeleton spider creeper witch phantom ghast warden";
        for (String mob : mobs.split(" ")) {
            expectSuccess("Spawned 1 " + mob, mob, "{}");
        }
        List<Mob> spawned = entities(Mob.class);
        // Two zombies plus one each of the eight kinds make ten mobs, three of them zombies.
        assertEquals(10, spawned.size());
        assertEquals(3, spawned.stream().filter(mob -> mob.getType() == EntityType.ZOMBIE).count());
        // Mobs appear above the finish (10, 0), not at Alex at the start.
        spawned.forEach(mob -> assertEquals(new Location(world, 10.5, Y + 1, 0.5), mob.getLocation()));

        expectSuccess("Speed boost applied", "run", "{\"duration\":2}");
        expectSuccess("Jump boost applied", "jump", "{\"duration\":3}");
        // 2 s of speed and 3 s of jump boost become 40 and 60 ticks.
        assertEquals(List.of("SPEED:40", "JUMP_BOOST:60"), alex.getActivePotionEffects().stream()
                .map(effect -> effect.getType() + ":" + effect.getDuration()).toList());

        // at most 50 at a time
        expectSuccess("Spawned 50 TNT", "tnt", "{\"count\":80}");
        // A request for 80 is cut to 50, and with the two earlier TNT that makes 52.
        assertEquals(52, entities(TNTPrimed.class).size());
    }

    // --- events ---

    @Test
    void standingOutTheCountdownOnTheFinishWinsRecordsAndRestarts() {
        createGame();
        standOn(10, 0);
        tick(1);
        // With the 1-second timer, the countdown title appears after one tick on the finish.
        assertEquals("§c§l1", alex.getTitles().get(0).title());
        assertNull(record());
        // 20 more ticks finish the countdown and save a best time.
        tick(20);
        assertNotNull(record());
        assertTrue(alex.getScoreboard().getObjective(DisplaySlot.SIDEBAR).getScores().containsKey("Record: " + record()));

        // 41 ticks later the next course stands from x = 10 to 20, with Alex above its start.
        tick(41);
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), row(10, 20, 0));
        assertStandsAbove(10, 0);
        assertTrue(alex.getActionBar().contains("Wins: 1"), alex.getActionBar());
    }

    @Test
    void aQueuedPathOrLeavingTheFinishStopsTheCountdown() {
        createGame();
        standOn(10, 0);
        tick(1);
        // A path queued while the countdown runs stops the countdown, and because Alex already
        // stands on the finish it is built there.
        expectSuccess("Path added: forward", "path_forward", "{\"length\":2}");
        tick(20);
        assertEquals(List.of(Material.GOLD_BLOCK, Material.STONE, Material.REDSTONE_BLOCK), row(10, 12, 0));
        // 60 ticks without a win show that the countdown stopped.
        tick(60);
        assertNull(record());

        standOn(12, 0);
        tick(1);
        // Stepping back off the new finish at (12, 0) after one tick cancels the countdown.
        walk(11.5, Y + 1, 0.5);
        tick(60);
        assertNull(record());

        // also after a pause and resume
        standOn(12, 0);
        expectSuccess("Game paused", "game_pauseresume", "{}");
        expectSuccess("Game resumed", "game_pauseresume", "{}");
        // After a pause and resume, leaving the finish must still cancel the countdown.
        walk(11.5, Y + 1, 0.5);
        tick(60);
        assertNull(record());
    }

    @Test
    void fallingOrDyingPutsThePlayerBackOnTheLastCheckpoint() {
        createGame();
        // A three-block path puts the finish at x = 13. Reaching the first finish at (10, 0) makes
        // that block the checkpoint.
        expectSuccess("Path added: forward", "path_forward", "{\"length\":3}");
        standOn(10, 0);
        walk(12.5, Y + 1, 0.5);
        fire(DamageCause.VOID);
        assertStandsAbove(10, 0);

        // Falling 30 blocks below the course puts Alex back on the checkpoint without any damage
        // event.
        walk(12.5, Y - 30, 0.5);
        assertStandsAbove(10, 0);

        walk(12.5, Y + 1, 0.5);
        alex.damage(100);
        tick(1);
        // A lethal hit, one tick later, leaves Alex at full health on the checkpoint.
        assertEquals(20.0, alex.getHealth());
        assertStandsAbove(10, 0);
    }

    @Test
    void explosionsAndCreepersDoNotBreakTheCourse() {
        createGame();
        expectSuccess("Spawned 1 TNT", "spawn_tnt", "{}");
        // 80 ticks let the TNT go off and be removed. The course stays whole, and Alex is left
        // with an upward velocity of 0.5.
        tick(80);
        assertEquals(List.of(), entities(TNTPrimed.class));
        assertEquals(firstPath(Material.GOLD_BLOCK, Material.STONE), row(0, 10, 0));
        assertEquals(0.5, alex.getVelocity().getY());
        fire(DamageCause.BLOCK_EXPLOSION);

        Entity creeper = world.spawnEntity(new Location(world, 9.5, Y + 1, 0.5), EntityType.CREEPER);
        List<Block> blocks = new ArrayList<>(List.of(world.getBlockAt(9, Y, 0), world.getBlockAt(10, Y, 0)));
        // The module empties the creeper's list of blocks to destroy, and it cancels the
        // explosion's damage to Alex.
        assertEquals(List.of(), server.getPluginManager()
                .callEvent(new EntityExplodeEvent(creeper, creeper.getLocation(), blocks)).blockList());
        assertTrue(server.getPluginManager().callEvent(
                new EntityDamageByEntityEvent(creeper, alex, DamageCause.ENTITY_EXPLOSION, 10)).isCancelled());
    }

    @Test
    void quittingPausesTheGameUntilResumed() {
        createGame();
        host.run("quit Alex");
        // Rejoining creates a new player object, so alex is fetched again.
        host.run("join Alex");
        alex = server.getPlayerExact("Alex");
        walk(3.5, Y + 1, 0.5);
        // The game is paused after the quit, so the move is undone.
        assertStandsAbove(0, 0);
        expectSuccess("Game resumed", "pauseresume", "{}");
        walk(3.5, Y + 1, 0.5);
        assertStandsAbove(3, 0);
        // the game goes on with the player who came back: a fall puts him on the checkpoint, stop empties his inventory
        walk(3.5, Y - 30, 0.5);
        assertStandsAbove(0, 0);
        expectSuccess("Game stopped and deleted", "stop", "{}");
        assertNull(alex.getInventory().getItem(0));
    }

    // --- errors ---

    @Test
    void actionsWithoutAGameOrPlayerAnswerErrors() {
        // Penalties, spawns and boosts need a player in a game, and pauseresume needs a game.
        expectError("No active player", "penalty_speed", "{}");
        expectError("No active player", "spawn_tnt", "{}");
        expectError("No active player", "run", "{}");
        expectError("No active game", "pauseresume", "{}");
        // The world "nether" is not found, so no location is available.
        expectError("No location available", "create", "{\"x\":0,\"y\":0,\"z\":0,\"world\":\"nether\"}");
        host.run("quit Alex");
        // With Alex gone and no coordinates given, there is no location.
        expectError("No location available", "create", "{}");
        // Coordinates are given, but no one is online to play.
        expectError("No players online", "game_create", "{\"x\":0,\"y\":0,\"z\":0}");
        // None of the failed creates built a course.
        assertEquals(Material.AIR, at(0, Y, 0));
    }

    @Test
    void unknownNamesAndMissingParametersAnswerErrors() {
        createGame();
        expectError("Unknown action: dance", "dance", "{}");
        expectError("Unknown game action: dance", "game_dance", "{}");
        expectError("Unknown penalty type: dance", "penalty_dance", "{}");
        expectError("Unknown entity: dragon", "spawn_dragon", "{}");
        expectError("Unknown setting: dance", "settings_dance", "{}");
        // Each setting fails when its own parameter is missing.
        for (String setting : List.of("timer", "checkpoint", "material", "pathlength")) {
            expectError("Missing parameters", "settings_" + setting, "{}");
        }
        expectError("Invalid material", "settings_material", "{\"type\":\"cheese\"}");
        expectError("Missing 'size' or 'length' parameter", "changesize", "{}");
        // Sizes above 50 and below 1 are both rejected.
        expectError("Path size must be between 1 and 50", "setpathsize", "{\"size\":51}");
        expectError("Path size must be between 1 and 50", "setpathsize", "{\"size\":0}");
    }
}
