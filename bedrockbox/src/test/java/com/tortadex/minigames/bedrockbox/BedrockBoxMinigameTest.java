/*
 * Drives the BedrockBox module end to end through ExampleHost. Each test writes the module config
 * and a resource pack mapping into a temporary data folder, loads the module by class name, lets a
 * player join, then sends webhook lines of the form "bedrockbox <action> <json>", place and break
 * commands and server ticks. It checks blocks, player state, titles, the action bar, scoreboards
 * and the status JSON. The helpers read the host, world and alice fields that startHostWithAlice
 * sets, so they only work after it. Tests that need another config start a second host in a
 * subfolder, which replaces those fields.
 */
package com.tortadex.minigames.bedrockbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortadex.webhook.ExampleHost;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BedrockBox as the host runs it: loaded by class name through the example host, driven by webhook
 * lines, player actions and server ticks. Alice stands at (0.5, 64, 0.5), so a box of size 3 has its
 * inside at x and z from -1 to 1 and y from 64 up, its walls at x or z = 2 or -2, its floor at y = 63.
 */
class BedrockBoxMinigameTest {

    /**
     * Passed to loadModule; the assertNotNull around that call fails the setup if no module comes
     * back for this name.
     */
    private static final String MODULE_CLASS = "com.tortadex.minigames.bedrockbox.BedrockBoxMinigame";
    /**
     * The exact resource pack URL the module is expected to send to players; the resource pack
     * tests compare against it verbatim.
     */
    private static final String PACK_URL = "http://localhost:8080/resourcepack.zip";
    /**
     * Written as the value of gift id '5' in resourcepack_mapping.yml, so a gift with id 5 must
     * open its title with this glyph, while an unmapped id such as 6 falls back to the action bar.
     */
    private static final String GIFT_GLYPH = "\uE005";

    /**
     * JUnit gives each test a fresh folder, so records.yml and configs written by one test never
     * reach another.
     */
    @TempDir
    File runFolder;
    private ExampleHost host;
    private World world;
    private Player alice;

    @BeforeEach
    void startHostWithAlice() throws IOException {
        // Empty config text runs the module on its defaults, under which fillByPlacing can place
        // block after block without ticks in between.
        startHostWithAlice(runFolder, "");
    }

    /** A host in the folder, the module loaded with that config text, then Alice joins. */
    private void startHostWithAlice(File folder, String moduleConfig) throws IOException {
        // The module is loaded before Alice joins, so her join is one the module sees as an event.
        startHost(folder, moduleConfig);
        host.run("join Alice");
        // The field is reset after every join because a rejoin yields a new Player object and the
        // assertions read this field.
        alice = host.getServer().getPlayerExact("Alice");
    }

    /** A host in the folder; the players named join before the module is loaded. */
    private void startHost(File folder, String moduleConfig, String... playersOnlineAtLoad) throws IOException {
        // The plugin data folder; the module config goes to minigames/bedrockbox.yml under it and
        // the mapping file sits at its top.
        File data = new File(folder, "plugins/MinecraftWebhook");
        // createDirectories also makes the data folder itself, so both writeString calls below
        // find their parent directory.
        Files.createDirectories(new File(data, "minigames").toPath());
        Files.writeString(new File(data, "minigames/bedrockbox.yml").toPath(), moduleConfig);
        Files.writeString(new File(data, "resourcepack_mapping.yml").toPath(), "gifts:\n  '5': " + GIFT_GLYPH + "\n");
        // Both files are written before the host and the module start, so the module finds them
        // when it loads.
        host = new ExampleHost(folder);
        world = host.getServer().getWorld("world");
        // Players named here are already online when loadModule runs, which the resource pack test
        // needs to cover players who never trigger a join event for the module.
        for (String name : playersOnlineAtLoad) {
            host.run("join " + name);
        }
        assertNotNull(host.getPlugin().getModuleManager().loadModule(MODULE_CLASS));
    }

    private JsonObject webhook(String action, String json) {
        // The host returns the module's reply as JSON text; it carries success, message and, for
        // status, a data object.
        return JsonParser.parseString(host.run("bedrockbox " + action + " " + json)).getAsJsonObject();
    }

    /** The reply's message, after checking its success flag. */
    private String answer(boolean success, String action, String json) {
        JsonObject reply = webhook(action, json);
        // The whole reply is the failure message, so a wrong flag shows what the module actually
        // answered.
        assertEquals(success, reply.get("success").getAsBoolean(), reply.toString());
        return reply.get("message").getAsString();
    }

    private JsonObject status() {
        // The data object holds active, player, box_size, box_height, total_blocks, filled_blocks,
        // blocks_placed, tnt_count and play_time_seconds.
        return webhook("status", "{}").getAsJsonObject("data");
    }

    private void createBox(int size, int height) {
        answer(true, "create", "{\"player\":\"Alice\",\"size\":" + size + ",\"height\":" + height + "}");
    }

    private void ticks(int count) {
        // Each call is one server tick; at 20 ticks a second, the 100 and 130 tick waits below are
        // 5 and 6.5 seconds of game time.
        for (int i = 0; i < count; i++) {
            host.getServer().tick();
        }
    }

    private Material type(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    private void place(int x, int y, int z) {
        // Alice places the item she holds at that spot; the module may refuse the placement or
        // change the block's type.
        host.run("place Alice " + x + " " + y + " " + z);
    }

    /** Places the infinite block on each inside block of the box of size 3 and that height. */
    private void fillByPlacing(int height) {
        // With size 3 this covers x and z from -1 to 1 and y from 64 to 63 + height, e.g. 27
        // placements for height 3, which is exactly total_blocks.
        for (int y = 64; y < 64 + height; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    place(x, y, z);
                }
            }
        }
    }

    private void assertInsideOfBoxOfSizeThree(Material expected, int height) {
        for (int y = 64; y < 64 + height; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    assertEquals(expected, type(x, y, z), "inside at " + x + "," + y + "," + z);
                }
            }
        }
    }

    /** From -radius to radius in x and z, y 60..topY, the world is untouched: STONE below 64, AIR above. */
    private void assertLandscapeUntouched(int radius, int topY) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 60; y <= topY; y++) {
                    // GROUND_Y is 64 here: y 60 to 63 must be STONE, so the box floor at 63 counts
                    // as landscape that has to come back.
                    assertEquals(y < World.GROUND_Y ? Material.STONE : Material.AIR, type(x, y, z),
                            "at " + x + "," + y + "," + z);
                }
            }
        }
    }

    /** Every title the player was shown, as "title | subtitle". */
    private static List<String> titles(Player player) {
        // getTitles keeps every title in the order shown, so the last entry is the newest one.
        return player.getTitles().stream().map(t -> t.title() + " | " + t.subtitle()).collect(Collectors.toList());
    }

    private static String lastTitle(Player player) {
        List<String> titles = titles(player);
        // Throws when the player was never shown a title, which fails the test at that point.
        return titles.get(titles.size() - 1);
    }

    @Test
    void createBuildsTheBoxAroundThePlayerAndStartsTheGame() {
        assertEquals("Bedrock Box created! Size: 3x3x3",
                answer(true, "create", "{\"player\":\"Alice\",\"size\":3,\"height\":3}"));

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // A checkerboard of bedrock and black glass; floorMod keeps the parity right for
                // negative sums, e.g. x = -1, z = 0 gives 1 and so glass, where % would give -1
                // and match neither case.
                assertEquals(Math.floorMod(x + z, 2) == 0 ? Material.BEDROCK : Material.BLACK_STAINED_GLASS,
                        type(x, 63, z), "floor at " + x + "," + z);
                // The walls are the ring at |x| = 2 or |z| = 2; for height 3 they run from y 64 to
                // 66 and everything inside them stays air.
                boolean wall = Math.abs(x) == 2 || Math.abs(z) == 2;
                for (int y = 64; y <= 66; y++) {
                    assertEquals(wall, type(x, y, z) != Material.AIR, "at " + x + "," + y + "," + z);
                }
            }
        }
        // A corner is obsidian and a side block is gray glass, so the walls are not of a single
        // material.
        assertEquals(Material.OBSIDIAN, type(2, 64, 2));
        assertEquals(Material.GRAY_STAINED_GLASS, type(2, 64, 0));
        // One block above the wall top is still air: the box has no roof.
        assertEquals(Material.AIR, type(0, 67, 0));

        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals("\u00A76Infinite Block", alice.getInventory().getItemInMainHand().getItemMeta().getDisplayName());
        assertTrue(lastTitle(alice).contains("BedrockBox"));
        assertNotNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // Tile drops are off while a game runs and the stop test expects them back on.
        assertFalse(world.getGameRuleValue(GameRule.DO_TILE_DROPS));
        // The action bar is refreshed on ticks, so it holds the mm:ss timer and the TNT count only
        // after at least one tick.
        ticks(1);
        assertTrue(alice.getActionBar().contains("00:00") && alice.getActionBar().contains("TNT: 0"),
                alice.getActionBar());
    }

    @Test
    void stopRestoresTheLandscapeAndThePlayer() {
        createBox(3, 3);
        // The tick lets the placed block take its layer material, so stop has a game block to
        // remove, not just a fresh placement.
        place(0, 64, 0);
        ticks(1);

        assertEquals("Game stopped and box removed", answer(true, "stop", "{}"));

        // Radius 3 and top 68 cover the walls at ±2 up to y 66 with a margin of one block around
        // and two above.
        assertLandscapeUntouched(3, 68);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertNull(alice.getInventory().getItemInMainHand());
        // The stop title is in German, so the check looks for "Spiel beendet".
        assertTrue(lastTitle(alice).contains("Spiel beendet"), lastTitle(alice));
        assertNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        assertTrue(world.getGameRuleValue(GameRule.DO_TILE_DROPS));
        assertFalse(status().get("active").getAsBoolean());
    }

    @Test
    void theItemsCarriedBeforeTheGameComeBackAtStop() {
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemStack cobblestone = new ItemStack(Material.COBBLESTONE, 12);
        alice.getInventory().setItemInMainHand(pickaxe);
        alice.getInventory().setItem(20, cobblestone);
        createBox(3, 3);
        // A second create while a game runs must not store the game inventory over the one carried
        // before; the stop below still has to return the pickaxe and the 12 cobblestone in slot
        // 20.
        createBox(3, 3);

        answer(true, "stop", "{}");

        assertEquals(pickaxe, alice.getInventory().getItemInMainHand());
        assertEquals(cobblestone, alice.getInventory().getItem(20));
    }

    @Test
    void aSecondStopKeepsTheGroundWhereTheBoxStood() {
        createBox(3, 3);
        answer(true, "stop", "{}");
        // A stop with no game running must not lay an old copy of the box area over the ground it
        // already restored.
        answer(true, "stop", "{}");

        assertLandscapeUntouched(3, 68);
    }

    @Test
    void createWithAnotherSizeRestoresTheOldBoxAreaFully() {
        createBox(3, 3);
        // A size 7 box reaches x and z of ±4 and, with height 5, y 68; radius 5 and top 70 check
        // that the final stop restores that larger area, not only the last box.
        createBox(7, 5);
        createBox(3, 3);
        answer(true, "stop", "{}");

        assertLandscapeUntouched(5, 70);
    }

    @Test
    void pauseResumeHoldsTheGameAndGoesOn() {
        createBox(3, 3);

        assertEquals("Game paused", answer(true, "pauseresume", "{}"));
        assertFalse(status().get("active").getAsBoolean());
        // A paused game counts as not active for webhooks, so tnt answers the same as with no game
        // at all.
        assertEquals("No active game", answer(false, "tnt", "{}"));
        place(0, 64, 0);
        ticks(1);
        // A block placed while paused does not turn into the first layer's slime and is not
        // counted.
        assertNotEquals(Material.SLIME_BLOCK, type(0, 64, 0));
        assertEquals(0, status().get("blocks_placed").getAsInt());

        assertEquals("Game resumed", answer(true, "pauseresume", "{}"));
        assertTrue(status().get("active").getAsBoolean());
        answer(true, "tnt", "{}");
    }

    @Test
    void tntDropsPrimedTntOverTheBox() {
        createBox(3, 3);

        // The sender name goes into the reply and into the title shown to the player.
        assertEquals("3 TNT spawned by Bob!", answer(true, "tnt", "{\"sender\":\"Bob\",\"count\":3}"));

        List<TNTPrimed> tnts = world.getEntities().stream().filter(e -> e instanceof TNTPrimed)
                .map(e -> (TNTPrimed) e).collect(Collectors.toList());
        assertEquals(3, tnts.size());
        for (TNTPrimed tnt : tnts) {
            Location at = tnt.getLocation();
            // Every TNT spawns over the inside (x and z from -1 to 1) at y 69 or higher, above the
            // walls that end at 66.
            assertTrue(Math.abs(at.getBlockX()) <= 1 && Math.abs(at.getBlockZ()) <= 1 && at.getY() >= 69, at.toString());
            assertTrue(tnt.getFuseTicks() > 0);
        }
        assertTrue(lastTitle(alice).contains("TNT INCOMING") && lastTitle(alice).contains("3 TNT spawned by Bob!"));
        assertEquals(3, status().get("tnt_count").getAsInt());
        ticks(10);
        assertTrue(alice.getActionBar().contains("TNT: 3"), alice.getActionBar());
    }

    @Test
    void giftShowsItsGlyphOrFallsBackToTheActionBar() {
        createBox(3, 3);

        assertEquals("Gift received: Rose from Bob",
                answer(true, "gift", "{\"gift_id\":5,\"sender\":\"Bob\",\"gift_name\":\"Rose\",\"count\":2}"));
        assertEquals(GIFT_GLYPH + " \u00A7eRose | \u00A77Bob sent 2x!", lastTitle(alice));

        assertEquals("Gift received: Lion from Carol",
                answer(true, "gift_received", "{\"gift_id\":6,\"username\":\"Carol\",\"gift_name\":\"Lion\"}"));
        ticks(10);
        String actionBar = alice.getActionBar();
        assertTrue(actionBar.contains("🎁") && actionBar.contains("Carol") && actionBar.contains("Lion!"), actionBar);

        // Without gift_id the gift is refused even while a game runs.
        assertEquals("Gift ID missing!", answer(false, "gift", "{\"sender\":\"Bob\"}"));
    }

    @Test
    void fillFillsTheBoxLayerByLayerAsIfPlacedAndWins() {
        // Height 11 gives layers y 64 to 74, enough to see all three layer materials.
        createBox(3, 11);

        assertEquals("Box filled with blocks", answer(true, "fill", "{}"));

        Map<Integer, Material> layers = new HashMap<>();
        for (int y = 64; y <= 74; y++) {
            // Layers 1 to 3 are slime, 4 to 6 gold and from 7 up diamond, the same materials
            // placing gives (see the placement test).
            layers.put(y, y <= 66 ? Material.SLIME_BLOCK : y <= 69 ? Material.GOLD_BLOCK : Material.DIAMOND_BLOCK);
        }
        layers.forEach((y, material) -> assertEquals(material, type(-1, y, 1), "layer " + y));
        assertInsideOfBoxOfSizeThree(Material.SLIME_BLOCK, 3);
        // 3 × 3 × 11 = 99 inside blocks, all counted as filled.
        assertEquals(99, status().get("filled_blocks").getAsInt());

        // 130 ticks run past the win countdown, which shows WON only between tick 100 and 130
        // after the box became full.
        ticks(130);
        assertTrue(lastTitle(alice).contains("WON!"), lastTitle(alice));
        // After the win, a block the fill placed still breaks like a game block.
        host.run("break Alice 0 64 0");
        assertEquals(Material.AIR, type(0, 64, 0));
    }

    @Test
    void statusReportsTheGame() {
        // With no game, status answers active false and the player as the string "none".
        JsonObject idle = status();
        assertFalse(idle.get("active").getAsBoolean());
        assertEquals("none", idle.get("player").getAsString());

        createBox(3, 3);
        place(0, 64, 0);
        place(1, 65, -1);
        JsonObject reply = webhook("status", "{}");
        assertEquals("Status retrieved successfully", reply.get("message").getAsString());
        JsonObject data = reply.getAsJsonObject("data");
        assertTrue(data.get("active").getAsBoolean());
        assertEquals("Alice", data.get("player").getAsString());
        assertEquals(3, data.get("box_size").getAsInt());
        assertEquals(3, data.get("box_height").getAsInt());
        // total_blocks is size × size × height = 27; two placements make filled_blocks and
        // blocks_placed 2.
        assertEquals(27, data.get("total_blocks").getAsInt());
        assertEquals(2, data.get("filled_blocks").getAsInt());
        assertEquals(2, data.get("blocks_placed").getAsInt());
        assertEquals(0, data.get("tnt_count").getAsInt());
        // Play time comes from the wall clock, so only a lower bound is checked.
        assertTrue(data.get("play_time_seconds").getAsLong() >= 0);
    }

    @Test
    void resetClearsTheBox() {
        createBox(3, 3);
        place(0, 64, 0);
        place(1, 66, 1);
        ticks(1);
        // The wall material is read before reset so the check shows reset leaves the walls alone.
        Material wall = type(2, 64, 0);

        // The user key names who reset the box; that name appears in the title.
        assertEquals("Box reset", answer(true, "reset", "{\"user\":\"Bob\"}"));

        assertInsideOfBoxOfSizeThree(Material.AIR, 3);
        assertEquals(wall, type(2, 64, 0));
        assertTrue(lastTitle(alice).contains("Box zurückgesetzt") && lastTitle(alice).contains("Bob"));
        assertEquals(0, status().get("filled_blocks").getAsInt());
    }

    @Test
    void placedBlocksTakeTheirLayerMaterialInsideTheBoxOnly() {
        createBox(3, 11);

        // y 64, 67, 70 and 74 are layers 1, 4, 7 and 11, so they must become slime, gold, diamond
        // and diamond after the tick.
        place(0, 64, 0);
        place(0, 67, 0);
        place(0, 70, 0);
        place(0, 74, 0);
        ticks(1);
        assertEquals(Material.SLIME_BLOCK, type(0, 64, 0));
        assertEquals(Material.GOLD_BLOCK, type(0, 67, 0));
        assertEquals(Material.DIAMOND_BLOCK, type(0, 70, 0));
        assertEquals(Material.DIAMOND_BLOCK, type(0, 74, 0));
        assertEquals(4, status().get("blocks_placed").getAsInt());

        // x = 3 lies beyond the wall and y 75 above the top layer, so both placements are refused
        // and the counter stays at 4.
        place(3, 64, 0);
        place(0, 75, 0);
        assertEquals(Material.AIR, type(3, 64, 0));
        assertEquals(Material.AIR, type(0, 75, 0));
        assertEquals(4, status().get("blocks_placed").getAsInt());
        ticks(10);
        // The refusal text reaches the action bar only after ticks.
        assertTrue(alice.getActionBar().contains("You can only place blocks inside the box!"), alice.getActionBar());
    }

    @Test
    void onlyBlocksPlacedInTheGameCanBeBroken() {
        createBox(3, 3);
        Material wall = type(2, 64, 0);

        // The wall, the box floor and the ground beside the box must all survive a break by the
        // player.
        host.run("break Alice 2 64 0");
        host.run("break Alice 1 63 0");
        host.run("break Alice 3 63 0");
        assertEquals(wall, type(2, 64, 0));
        assertEquals(Material.BLACK_STAINED_GLASS, type(1, 63, 0));
        assertEquals(Material.STONE, type(3, 63, 0));

        place(0, 64, 0);
        ticks(1);
        // A block placed during the game can be broken, and breaking it takes it off
        // filled_blocks.
        host.run("break Alice 0 64 0");
        assertEquals(Material.AIR, type(0, 64, 0));
        assertEquals(0, status().get("filled_blocks").getAsInt());
    }

    @Test
    void anExplosionClearsOnlyTheInsideOfTheBox() {
        createBox(3, 3);
        place(0, 64, 0);
        place(1, 66, 1);
        ticks(1);
        // A snapshot of an 11 × 13 × 11 region, keyed "x,y,z", taken after the tick so the placed
        // blocks already have their final material.
        Map<String, Material> outside = new HashMap<>();
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                for (int y = 58; y <= 70; y++) {
                    // Keeps every position outside the inside volume (|x| ≤ 1, |z| ≤ 1, y 64 to
                    // 66), so walls, floor and ground are all compared after the blast.
                    if (Math.abs(x) > 1 || Math.abs(z) > 1 || y < 64 || y > 66) {
                        outside.put(x + "," + y + "," + z, type(x, y, z));
                    }
                }
            }
        }

        answer(true, "tnt", "{\"username\":\"Bob\",\"count\":1}");
        // the stand-in has no gravity: put the TNT where it falls into the box on a server
        TNTPrimed tnt = (TNTPrimed) world.getEntities().stream().filter(e -> e instanceof TNTPrimed).findFirst().get();
        // The x and z of 0.5 centre the TNT on the middle column, one block up from the floor.
        tnt.teleport(new Location(world, 0.5, 65.5, 0.5));
        // 60 ticks let the fuse run out; the TNT entity is then gone, as isValid shows.
        ticks(60);

        assertFalse(tnt.isValid());
        assertInsideOfBoxOfSizeThree(Material.AIR, 3);
        outside.forEach((at, material) -> {
            String[] xyz = at.split(",");
            assertEquals(material, type(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])), at);
        });
        assertEquals(0, status().get("filled_blocks").getAsInt());
    }

    @Test
    void aFullBoxWinsAfterTheCountdownThenRestarts() {
        createBox(3, 3);
        fillByPlacing(3);
        // The box turning full shows a German "Box voll!" title at once and starts the countdown.
        assertTrue(lastTitle(alice).contains("Box voll!"), lastTitle(alice));

        ticks(100);
        // After 100 ticks the countdown is not over yet, so no WON title may have been shown.
        assertTrue(titles(alice).stream().noneMatch(t -> t.contains("WON!")));
        ticks(30);
        assertTrue(lastTitle(alice).contains("WON!") && lastTitle(alice).contains("New record"), lastTitle(alice));
        // The record is written to records.yml in the plugin data folder under bedrockbox.player
        // and bedrockbox.time.
        YamlConfiguration records = YamlConfiguration.loadConfiguration(
                new File(host.getPlugin().getDataFolder(), "records.yml"));
        assertEquals("Alice", records.getString("bedrockbox.player", null));
        assertTrue(alice.getScoreboard().getEntries().stream().anyMatch(e -> e.contains("Record: 00:")));
        assertInsideOfBoxOfSizeThree(Material.SLIME_BLOCK, 3);

        // The full box stays for 99 more ticks after the win and is cleared on the 100th, when the
        // game restarts by itself, stays active and counts the win on the action bar.
        ticks(99);
        assertInsideOfBoxOfSizeThree(Material.SLIME_BLOCK, 3);
        ticks(1);
        assertInsideOfBoxOfSizeThree(Material.AIR, 3);
        assertTrue(lastTitle(alice).contains("Neustart"), lastTitle(alice));
        assertTrue(status().get("active").getAsBoolean());
        assertEquals(0, status().get("filled_blocks").getAsInt());
        ticks(10);
        assertTrue(alice.getActionBar().contains("WIN #1"), alice.getActionBar());
    }

    @Test
    void pausedTimeCountsNeitherInThePlayTimeNorInTheRecord() throws Exception {
        createBox(3, 3);
        answer(true, "pauseresume", "{}");
        // Over 2 s of pause, so a play time under 2 s shows the paused span is not counted.
        Thread.sleep(2100); // the rest of the game takes well under 2 s
        assertTrue(status().get("play_time_seconds").getAsLong() < 2);
        answer(true, "pauseresume", "{}");
        assertTrue(status().get("play_time_seconds").getAsLong() < 2);

        fillByPlacing(3);
        ticks(130);
        YamlConfiguration records = YamlConfiguration.loadConfiguration(
                new File(host.getPlugin().getDataFolder(), "records.yml"));
        // The default of -1 makes a missing record fail the range check.
        long time = records.getLong("bedrockbox.time", -1);
        assertTrue(time >= 0 && time < 2, "record " + time);
    }

    @Test
    void aBoxDamagedDuringTheCountdownGoesOnWithoutAWinUntilFullAgain() {
        createBox(3, 3);
        fillByPlacing(3);
        // The tick makes the placed blocks game blocks and lets the full-box countdown begin.
        ticks(1);

        // Breaking one block during the countdown must stop the win; the box is then reported as
        // damaged in a German title.
        host.run("break Alice 0 64 0");
        ticks(140);
        assertTrue(titles(alice).stream().anyMatch(t -> t.contains("Box beschädigt!")));
        assertTrue(titles(alice).stream().noneMatch(t -> t.contains("WON!")));
        // No win ever happened, so no record file may exist.
        assertFalse(new File(host.getPlugin().getDataFolder(), "records.yml").exists());

        // Refilling the single gap makes the box full again and the whole countdown runs from the
        // start.
        place(0, 64, 0);
        ticks(130);
        assertTrue(lastTitle(alice).contains("WON!"), lastTitle(alice));
    }

    @Test
    void aRejoiningPlayerGetsTheGameBackAndEveryJoinerTheResourcePack() {
        createBox(3, 3);
        host.run("quit Alice");
        // what the server may have changed while Alice was away
        alice.setGameMode(GameMode.SURVIVAL);
        alice.getInventory().clear();

        host.run("join Alice");
        // The rejoin yields a new Player object, so the field is fetched again.
        alice = host.getServer().getPlayerExact("Alice");
        host.run("join Bob");
        Player bob = host.getServer().getPlayerExact("Bob");
        // After 20 ticks the game state is back but the pack is not sent yet; it arrives within
        // the next 20.
        ticks(20);
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        // The game item is a STONE stack, so her emptied inventory has been filled again.
        assertEquals(Material.STONE, alice.getInventory().getItemInMainHand().getType());
        assertNotNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        assertNull(alice.getResourcePackUrl());

        ticks(20);
        assertEquals(PACK_URL, alice.getResourcePackUrl());
        assertEquals(PACK_URL, bob.getResourcePackUrl());
        // Bob gets the pack but, not being in the game, neither creative mode nor the item.
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertNull(bob.getInventory().getItemInMainHand());
    }

    @Test
    void webhooksWithoutWhatTheyNeedAnswerErrors() {
        assertEquals("Player not found: Nobody", answer(false, "create", "{\"player\":\"Nobody\"}"));
        // gift_id is supplied so gift also reaches the no-game check instead of failing on the
        // missing id.
        for (String action : new String[] {"tnt", "gift", "fill", "reset", "pauseresume"}) {
            assertEquals("No active game", answer(false, action, "{\"gift_id\":5}"), action);
        }
        assertEquals("Unknown action: dance", answer(false, "dance", "{}"));

        host.run("quit Alice");
        // With nobody online, a create naming no player has no one to build around.
        assertEquals("No players online", answer(false, "create", "{}"));
    }

    @Test
    void aDisabledModuleStopsItsGameAndAnswersDisabled() {
        createBox(3, 3);
        place(0, 64, 0);

        // Disabling alone, with no ticks, must remove the box and give the player back her game
        // mode.
        host.getPlugin().getModuleManager().getModule("BedrockBox").setEnabled(false);

        assertLandscapeUntouched(3, 68);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals("BedrockBox Minigame is disabled", answer(false, "create", "{\"player\":\"Alice\"}"));
        host.run("join Bob");
        // 40 ticks are enough for a pack to arrive while the module is enabled (see the rejoin
        // test), so null here means none is sent.
        ticks(40);
        assertNull(host.getServer().getPlayerExact("Bob").getResourcePackUrl());
    }

    @Test
    void createKeepsSizeOddAndSizeAndHeightInTheirBounds() {
        // An even size is raised to the next odd one, 4 to 5, and height 1 to the minimum of 3: 5
        // × 5 × 3 = 75.
        assertEquals("Bedrock Box created! Size: 5x5x3",
                answer(true, "create", "{\"player\":\"Alice\",\"size\":4,\"height\":1}"));
        assertEquals(75, status().get("total_blocks").getAsInt());

        // Size 1 is raised to 3 and height 30 is capped at 21: 3 × 3 × 21 = 189.
        assertEquals("Bedrock Box created! Size: 3x3x21",
                answer(true, "create", "{\"player\":\"Alice\",\"size\":1,\"height\":30}"));
        assertEquals(189, status().get("total_blocks").getAsInt());
    }

    @Test
    void placementCooldownHoldsTheNextBlockForItsTicks() throws Exception {
        // 10 ticks: 500 ms of wall-clock time
        startHostWithAlice(new File(runFolder, "cooldown"), "settings:\n  placement_cooldown: 10\n");
        createBox(3, 3);

        place(0, 64, 0);
        // The second placement falls within the cooldown, so it is refused while the first stands
        // as STONE.
        place(1, 64, 0);
        assertEquals(Material.STONE, type(0, 64, 0));
        assertEquals(Material.AIR, type(1, 64, 0));
        ticks(10);
        // 10 ticks of cooldown are shown on the action bar rounded to whole seconds.
        assertTrue(alice.getActionBar().contains("Cooldown: 1s"), alice.getActionBar());

        // 600 ms exceed the 500 ms cooldown, which runs on the wall clock and not on server ticks.
        Thread.sleep(600);
        place(1, 64, 0);
        assertEquals(Material.STONE, type(1, 64, 0));
        assertEquals(2, status().get("blocks_placed").getAsInt());
    }

    @Test
    void playersOnlineAtLoadGetTheResourcePackUnlessAutoSendIsOff() throws IOException {
        startHost(new File(runFolder, "on"), "", "Bob");
        Player bob = host.getServer().getPlayerExact("Bob");
        // A player online at load gets nothing for 59 ticks and the pack on the 60th.
        ticks(59);
        assertNull(bob.getResourcePackUrl());
        ticks(1);
        assertEquals(PACK_URL, bob.getResourcePackUrl());

        // The second host works in its own folder with auto-send off, so neither the player online
        // at load nor one joining later gets a pack.
        startHost(new File(runFolder, "off"), "settings:\n  auto_send_resourcepack: false\n", "Carol");
        host.run("join Dave");
        ticks(60);
        assertNull(host.getServer().getPlayerExact("Carol").getResourcePackUrl());
        assertNull(host.getServer().getPlayerExact("Dave").getResourcePackUrl());
    }
}
