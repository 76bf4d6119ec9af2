/*
 * Runs a single-player building game in a Bukkit world: a webhook action builds a
 * glass-and-bedrock shell around one player, who fills its interior with layer-coloured blocks
 * from an unbreakable item while viewers send TNT and gifts. handleWebhook dispatches actions to
 * handlers that share mutable state: the box geometry, location sets for interior, shell and
 * filled cells, the saved player state, and counters. Event listeners enforce the placement,
 * breaking and explosion rules. Each fill change can start a countdown that awards a win and
 * clears the interior for a new round. A repeating task draws a timer, counters and short-lived
 * messages to the action bar and a boss bar. stopGame restores the player and the original
 * landscape using the current size fields, so it must run before those fields change.
 */
package com.tortadex.minigames.bedrockbox;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.ScoreboardHelper;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Acts both as the module that the core plugin drives through onLoad, handleWebhook and onUnload,
 * and as the event listener registered in onLoad. One instance tracks at most one box and one
 * active player at a time.
 */
public class BedrockBoxMinigame implements MinigameModule, Listener {

    private MinecraftWebhookPlugin corePlugin;
    private FileConfiguration config;
    private LanguageManager languageManager;
    /**
     * Gate checked by handleWebhook and onPlayerJoin. It is set from config in onLoad and by
     * setEnabled, which also stops a running game when disabling.
     */
    private boolean moduleEnabled = false;
    private String moduleName = "BedrockBox";
    private String moduleVersion = "1.0.0";

    /**
     * Copy of the player's location when the box was built; only its block coordinates define the
     * box, and null means no box exists. handleWin compares this reference to detect a box that
     * was rebuilt or stopped in the meantime.
     */
    private Location boxCenter;
    /**
     * Interior width in blocks along both X and Z. handleCreate forces it odd and at least 3 so
     * the interior centres on the player's block; for example, size 9 gives halfSize 4, so 4
     * blocks lie on either side.
     */
    private int boxSize = 9;
    /**
     * Interior height. Layers run from the player's block Y upward, so height 9 covers Y to Y+8.
     */
    private int boxHeight = 9;
    /**
     * False both when no game runs and while paused. The listeners and the fill, TNT and gift
     * handlers all refuse to act while it is false.
     */
    private boolean gameActive = false;
    /**
     * Interior air cells recorded by createBox; its size is the win target, for example 729 for a
     * 9x9x9 box. Entries are block-aligned Locations, so lookups match only Locations with whole
     * coordinates and zero yaw and pitch, as Block.getLocation returns them.
     */
    private Set<Location> boxBlocks = new HashSet<>();
    /**
     * Floor and wall cells of the shell; explosions never destroy these, and the active player
     * cannot break them.
     */
    private Set<Location> wallBlocks = new HashSet<>();
    /**
     * Interior cells filled by the player or by fillBoxWithBlocks. The active player may break
     * only these, and countFilledBlocks measures progress from them.
     */
    private Set<Location> placedBlocks = new HashSet<>();
    private World gameWorld;
    private Player activePlayer;
    /**
     * DO_TILE_DROPS value saved in createBox and written back by stopGame.
     */
    private boolean originalTileDropValue = true;

    /**
     * Both maps hold the pre-build material of every shell and interior cell.
     * restoreOriginalLandscape looks up the string key first and the Location key second.
     */
    private final Map<Location, Material> originalBlocks = new HashMap<>();
    private final Map<String, Material> originalBlocksByKey = new HashMap<>();

    /**
     * Time of the last accepted placement in epoch milliseconds, per player UUID, used for the
     * placement cooldown.
     */
    private Map<UUID, Long> lastPlaceTime = new HashMap<>();
    /**
     * Item type the player actually places; onBlockPlace converts it to the layer material one
     * tick later.
     */
    private Material infiniteBlockMaterial = Material.STONE;
    /**
     * Template built by createInfiniteBlockItem. Clones are handed out, and onBlockPlace matches
     * against it with isSimilar, so the name and lore must stay unchanged between handing out and
     * placing for placements to count.
     */
    private ItemStack infiniteBlockItem;
    /**
     * Repeating display task. At most one runs, because startActionBarUpdates cancels the previous
     * one first.
     */
    private BukkitTask actionBarTask;

    /**
     * Temporary message and its expiry in epoch milliseconds, written by sendActionBarMessage and
     * shown by the action bar task until the expiry passes.
     */
    private String currentActionBarMessage = "";
    private long actionBarMessageExpiry = 0;

    /**
     * Timer state in epoch milliseconds: gameStartTime of 0 means no timer, pausedTime sums
     * finished pauses, and pauseStartTime is nonzero only while paused. Elapsed play time is now
     * minus start minus both pause parts.
     */
    private long gameStartTime = 0;
    private long pausedTime = 0;
    private long pauseStartTime = 0;

    /**
     * Player state captured in createBox and handed back by stopGame.
     */
    private GameMode savedGameMode = GameMode.SURVIVAL;
    private ItemStack[] savedInventory = new ItemStack[0];

    /**
     * Round counters: blocksPlaced and tntCount reset on a win and on stop, while wins resets only
     * in stopGame.
     */
    private int blocksPlaced = 0;
    private int tntCount = 0;
    private int wins = 0;
    /**
     * Blocks a second countdown while one is running; cleared when the countdown ends or aborts.
     */
    private boolean winCountdownActive = false;

    private ResourcePackManager resourcePackManager;
    /**
     * Kept so handleWin can refresh the record line on the same scoreboard.
     */
    private Scoreboard gameScoreboard;
    private Objective logoObjective;
    /**
     * Shown only to the active player; recreated by startActionBarUpdates and removed when the
     * display task stops.
     */
    private BossBar progressBossBar;

    /**
     * Material per interior layer index: 0-2 slime, 3-5 gold, 6-8 diamond. Layers above index 8
     * reuse the last entry, so layer 15 of a height-21 box is diamond.
     */
    private Material[] layerMaterials = new Material[] {
            Material.SLIME_BLOCK, Material.SLIME_BLOCK, Material.SLIME_BLOCK,
            Material.GOLD_BLOCK, Material.GOLD_BLOCK, Material.GOLD_BLOCK,
            Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK
    };

    /**
     * Called once by the core plugin. It installs config defaults and translations, reads the
     * enable and size settings, builds the item, loads the resource-pack mapping, registers the
     * listeners and optionally schedules a pack push. It returns true on every path.
     */
    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager lang) {
        this.corePlugin = plugin;
        this.config = config;
        this.languageManager = lang;

        // addConfigDefaults replaces this.config with the module's own YAML file. The three reads
        // just below use the config parameter, while createInfiniteBlockItem, the resource-pack
        // check and all later reads use the reloaded field.
        addConfigDefaults();
        addLanguageEntries();

        this.moduleEnabled = config.getBoolean("enabled", true);

        this.boxSize = config.getInt("settings.box_size", 9);
        this.boxHeight = config.getInt("settings.box_height", 9);

        // Needs languageManager and the reloaded config, both set above, for the item's name and
        // lore.
        createInfiniteBlockItem();
        // Fetched once here; the other resource-pack methods fetch it again if it was null at load
        // time.
        resourcePackManager = corePlugin.getResourcePackManager();
        if (resourcePackManager != null) {
            resourcePackManager.loadMapping();
        }
        // Resolves gifts.json. It first tries the data folder's parent directory, otherwise the
        // first existing file among the working directory, its two parent directories and the data
        // folder itself. If none exists, the first path is kept.
        File giftsJson = new File(corePlugin.getDataFolder().getParentFile(), "gifts.json");
        if (!giftsJson.exists()) {
            File[] searchPaths = {
                    new File("gifts.json"),
                    new File("../gifts.json"),
                    new File("../../gifts.json"),
                    new File(corePlugin.getDataFolder(), "gifts.json")
            };
            for (File path : searchPaths) {
                if (path.exists()) {
                    giftsJson = path;
                    break;
                }
            }
        }
        // Without this registration, none of the @EventHandler methods are called.
        corePlugin.getServer().getPluginManager().registerEvents(this, corePlugin);
        // sendResourcePackToAllPlayers delays the actual sending, so the push happens after
        // loading has finished.
        if (this.config.getBoolean("settings.auto_send_resourcepack", true)) {
            sendResourcePackToAllPlayers();
        }

        corePlugin.getLogger().info(lang.getMessage("minigames.bedrockbox.module_loaded",
                Map.of("%version%", moduleVersion)));
        return true;
    }

    /**
     * Builds the template item: a gold name, three grey lore lines with the second chosen by
     * whether placement_cooldown is 0, and the unbreakable flag. The item only gets these details
     * when getItemMeta returns meta.
     */
    private void createInfiniteBlockItem() {
        infiniteBlockItem = new ItemStack(infiniteBlockMaterial, 1);
        ItemMeta meta = infiniteBlockItem.getItemMeta();
        if (meta != null) {
            String blockName = languageManager.getMessage("minigames.bedrockbox.infinite_block_name");
            // Inserted into the lore as the %cooldown% number; 0 selects the no-cooldown line
            // instead.
            int cooldownSeconds = config.getInt("settings.placement_cooldown", 0);
            String cooldownText;
            if (cooldownSeconds == 0) {
                cooldownText = languageManager.getMessage("minigames.bedrockbox.infinite_block_lore_2_no_cooldown");
            } else {
                Map<String, String> cooldownReplacements = Map.of("%cooldown%", String.valueOf(cooldownSeconds));
                cooldownText = languageManager.getMessage("minigames.bedrockbox.infinite_block_lore_2", cooldownReplacements);
            }
            meta.setDisplayName(ChatColor.GOLD + blockName);
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + languageManager.getMessage("minigames.bedrockbox.infinite_block_lore_1"),
                    ChatColor.GRAY + cooldownText,
                    ChatColor.GRAY + languageManager.getMessage("minigames.bedrockbox.infinite_block_lore_3")
            ));
            meta.setUnbreakable(true);
            infiniteBlockItem.setItemMeta(meta);
        }
    }

    /**
     * Registers defaults under the module's name with the core module manager, then reloads
     * this.config from minigames/<lower-case name>.yml in the data folder. The path comes from
     * getName, so renaming moduleName changes which file is read.
     */
    private void addConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();

        // Grundlegende Einstellungen
        defaults.put("enabled", true);
        defaults.put("minigame", "BedrockBox");

        // Box Einstellungen
        defaults.put("settings.box_size", 9);
        defaults.put("settings.box_height", 9);
        defaults.put("settings.placement_cooldown", 0);
        defaults.put("settings.remove_walls_on_stop", false);
        defaults.put("settings.infinite_block_material", "STONE");
        defaults.put("settings.fireworks_on_tnt", true);
        defaults.put("settings.auto_send_resourcepack", true);
        defaults.put("settings.block_range", 10); // Standard Block-Interaktionsreichweite in Blöcken

        // Modul-Defaults registrieren
        corePlugin.getModuleManager().addModuleConfigDefaults(getName(), defaults);

        // Lade die Config neu
        File configFile = new File(corePlugin.getDataFolder(), "minigames/" + getName().toLowerCase() + ".yml");
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Registers the same key set in five languages under the lower-case module name. Callers in
     * this class address the keys with the minigames.bedrockbox. prefix, and %name% placeholders
     * are filled from the replacement maps passed to getMessage.
     */
    private void addLanguageEntries() {
        Map<String, Map<String, String>> translations = new HashMap<>();

        Map<String, String> de = new HashMap<>();
        de.put("box_created", "Bedrock Box erstellt! Größe: %size%x%size%x%height%");
        de.put("game_started", "Spiel gestartet! Fülle die Box mit Blöcken!");
        de.put("block_placed", "Block platziert! Fortschritt: %filled%/%total%");
        de.put("cooldown_active", "⏱️ Du kannst nur alle Sekunde einen Block platzieren!");
        de.put("tnt_spawned", "%count% TNT gespawnt von %sender%!");
        de.put("box_filled", "Box mit Blöcken gefüllt");
        de.put("game_stopped", "Spiel gestoppt und Box entfernt");
        de.put("no_active_game", "Kein aktives Spiel");
        de.put("player_not_found", "Spieler nicht gefunden: %player%");
        de.put("disabled", "BedrockBox Minigame ist deaktiviert");
        de.put("unknown_action", "Unbekannte Action: %action%");
        de.put("error", "Fehler: %error%");
        de.put("status_retrieved", "Status erfolgreich abgerufen");
        de.put("box_reset", "Box zurückgesetzt");
        de.put("no_players", "Keine Spieler online");
        de.put("block_outside_box", "Du kannst nur Blöcke innerhalb der Box platzieren!");
        de.put("gift_id_missing", "Gift ID fehlt!");
        // Colour codes are embedded in the stored text itself, so the sender, count and gift keep
        // their colours in every language.
        de.put("gift_received_actionbar", ChatColor.YELLOW + "%sender% " + ChatColor.GRAY + "hat " +
                ChatColor.GREEN + "%count%x " + ChatColor.AQUA + "%gift% " + ChatColor.GRAY + "geschenkt!");
        de.put("gift_received_subtitle", ChatColor.GRAY + "%sender% hat %count%x geschenkt!");
        de.put("box_created_log", "Bedrock Box erstellt bei %x%, %y%, %z%");
        de.put("game_start_title", "🎮 BedrockBox");
        de.put("game_start_subtitle", "Fülle die Box mit Blöcken!");
        de.put("error_log", "Fehler in BedrockBox: %error%");
        de.put("infinite_block_name", "Unendlicher Block");
        de.put("infinite_block_lore_1", "Platziere Blöcke in der Box!");
        de.put("infinite_block_lore_2", "Cooldown: %cooldown% Sekunden");
        de.put("infinite_block_lore_2_no_cooldown", "Kein Cooldown");
        de.put("infinite_block_lore_3", "Block wird automatisch konvertiert");
        de.put("gift_received_success", "Gift empfangen: %gift% von %sender%");
        de.put("progress_bar_title", "Fortschritt: %filled%/%total%");
        de.put("win_title", "GEWONNEN!");
        de.put("win_subtitle", "Box vollständig gefüllt!");
        de.put("win_actionbar", "WIN #%wins%! Box wird geleert für Neustart...");
        de.put("game_paused", "Spiel pausiert");
        de.put("game_resumed", "Spiel fortgesetzt");
        de.put("module_loaded", "BedrockBox Minigame v%version% geladen!");
        de.put("module_unloaded", "BedrockBox Minigame entladen!");
        // Language codes are stored as upper-case two-letter keys.
        translations.put("DE", de);

        Map<String, String> en = new HashMap<>();
        en.put("box_created", "Bedrock Box created! Size: %size%x%size%x%height%");
        en.put("game_started", "Game started! Fill the box with blocks!");
        en.put("block_placed", "Block placed! Progress: %filled%/%total%");
        en.put("cooldown_active", "⏱️ You can only place one block per second!");
        en.put("tnt_spawned", "%count% TNT spawned by %sender%!");
        en.put("box_filled", "Box filled with blocks");
        en.put("game_stopped", "Game stopped and box removed");
        en.put("no_active_game", "No active game");
        en.put("player_not_found", "Player not found: %player%");
        en.put("disabled", "BedrockBox Minigame is disabled");
        en.put("unknown_action", "Unknown action: %action%");
        en.put("error", "Error: %error%");
        en.put("status_retrieved", "Status retrieved successfully");
        en.put("box_reset", "Box reset");
        en.put("no_players", "No players online");
        en.put("block_outside_box", "You can only place blocks inside the box!");
        en.put("gift_id_missing", "Gift ID missing!");
        en.put("gift_received_actionbar", ChatColor.YELLOW + "%sender% " + ChatColor.GRAY + "sent " +
                ChatColor.GREEN + "%count%x " + ChatColor.AQUA + "%gift%!");
        en.put("gift_received_subtitle", ChatColor.GRAY + "%sender% sent %count%x!");
        en.put("box_created_log", "Bedrock Box created at %x%, %y%, %z%");
        en.put("game_start_title", "🎮 BedrockBox");
        en.put("game_start_subtitle", "Fill the box with blocks!");
        en.put("error_log", "Error in BedrockBox: %error%");
        en.put("infinite_block_name", "Infinite Block");
        en.put("infinite_block_lore_1", "Place blocks in the box!");
        en.put("infinite_block_lore_2", "Cooldown: %cooldown% seconds");
        en.put("infinite_block_lore_2_no_cooldown", "No cooldown");
        en.put("infinite_block_lore_3", "Block will be automatically converted");
        en.put("gift_received_success", "Gift received: %gift% from %sender%");
        en.put("progress_bar_title", "Progress: %filled%/%total%");
        en.put("win_title", "WON!");
        en.put("win_subtitle", "Box completely filled!");
        en.put("win_actionbar", "WIN #%wins%! Box will be cleared for restart...");
        en.put("game_paused", "Game paused");
        en.put("game_resumed", "Game resumed");
        en.put("module_loaded", "BedrockBox Minigame v%version% loaded!");
        en.put("module_unloaded", "BedrockBox Minigame unloaded!");
        translations.put("EN", en);

        Map<String, String> es = new HashMap<>();
        es.put("box_created", "¡Caja de Bedrock creada! Tamaño: %size%x%size%x%height%");
        es.put("game_started", "¡Juego iniciado! ¡Llena la caja con bloques!");
        es.put("block_placed", "¡Bloque colocado! Progreso: %filled%/%total%");
        es.put("cooldown_active", "⏱️ ¡Solo puedes colocar un bloque por segundo!");
        es.put("tnt_spawned", "¡%count% TNT generado por %sender%!");
        es.put("box_filled", "Caja llenada con bloques");
        es.put("game_stopped", "Juego detenido y caja removida");
        es.put("no_active_game", "No hay juego activo");
        es.put("player_not_found", "Jugador no encontrado: %player%");
        es.put("disabled", "Minijuego BedrockBox está desactivado");
        es.put("unknown_action", "Acción desconocida: %action%");
        es.put("error", "Error: %error%");
        es.put("status_retrieved", "Estado recuperado exitosamente");
        es.put("box_reset", "Caja reiniciada");
        es.put("no_players", "No hay jugadores en línea");
        es.put("block_outside_box", "¡Solo puedes colocar bloques dentro de la caja!");
        es.put("gift_id_missing", "¡Falta el ID del regalo!");
        es.put("gift_received_actionbar", ChatColor.YELLOW + "%sender% " + ChatColor.GRAY + "envió " +
                ChatColor.GREEN + "%count%x " + ChatColor.AQUA + "%gift%!");
        es.put("gift_received_subtitle", ChatColor.GRAY + "%sender% envió %count%x!");
        es.put("box_created_log", "Caja de Bedrock creada en %x%, %y%, %z%");
        es.put("game_start_title", "🎮 BedrockBox");
        es.put("game_start_subtitle", "¡Llena la caja con bloques!");
        es.put("error_log", "Error en BedrockBox: %error%");
        es.put("infinite_block_name", "Bloque Infinito");
        es.put("infinite_block_lore_1", "¡Coloca bloques en la caja!");
        es.put("infinite_block_lore_2", "Cooldown: %cooldown% segundos");
        es.put("infinite_block_lore_2_no_cooldown", "Sin cooldown");
        es.put("infinite_block_lore_3", "El bloque se convertirá automáticamente");
        es.put("gift_received_success", "Regalo recibido: %gift% de %sender%");
        es.put("progress_bar_title", "Progreso: %filled%/%total%");
        es.put("win_title", "¡GANADO!");
        es.put("win_subtitle", "¡Caja completamente llena!");
        es.put("win_actionbar", "¡GANADO #%wins%! La caja se limpiará para reiniciar...");
        es.put("game_paused", "Juego pausado");
        es.put("game_resumed", "Juego reanudado");
        es.put("module_loaded", "¡Minijuego BedrockBox v%version% cargado!");
        es.put("module_unloaded", "¡Minijuego BedrockBox descargado!");
        translations.put("ES", es);

        Map<String, String> fr = new HashMap<>();
        fr.put("box_created", "Boîte de Bedrock créée! Taille: %size%x%size%x%height%");
        fr.put("game_started", "Jeu démarré! Remplissez la boîte avec des blocs!");
        fr.put("block_placed", "Bloc placé! Progrès: %filled%/%total%");
        fr.put("cooldown_active", "⏱️ Vous ne pouvez placer qu'un bloc par seconde!");
        fr.put("tnt_spawned", "%count% TNT généré par %sender%!");
        fr.put("box_filled", "Boîte remplie avec des blocs");
        fr.put("game_stopped", "Jeu arrêté et boîte supprimée");
        fr.put("no_active_game", "Aucun jeu actif");
        fr.put("player_not_found", "Joueur introuvable: %player%");
        fr.put("disabled", "Minijeu BedrockBox est désactivé");
        fr.put("unknown_action", "Action inconnue: %action%");
        fr.put("error", "Erreur: %error%");
        fr.put("status_retrieved", "Statut récupéré avec succès");
        fr.put("box_reset", "Boîte réinitialisée");
        fr.put("no_players", "Aucun joueur en ligne");
        fr.put("block_outside_box", "Vous ne pouvez placer des blocs qu'à l'intérieur de la boîte!");
        fr.put("gift_id_missing", "ID du cadeau manquant!");
        fr.put("gift_received_actionbar", ChatColor.YELLOW + "%sender% " + ChatColor.GRAY + "a envoyé " +
                ChatColor.GREEN + "%count%x " + ChatColor.AQUA + "%gift%!");
        fr.put("gift_received_subtitle", ChatColor.GRAY + "%sender% a envoyé %count%x!");
        fr.put("box_created_log", "Boîte de Bedrock créée à %x%, %y%, %z%");
        fr.put("game_start_title", "🎮 BedrockBox");
        fr.put("game_start_subtitle", "Remplissez la boîte avec des blocs!");
        fr.put("error_log", "Erreur dans BedrockBox: %error%");
        fr.put("infinite_block_name", "Bloc Infini");
        fr.put("infinite_block_lore_1", "Placez des blocs dans la boîte!");
        fr.put("infinite_block_lore_2", "Cooldown: %cooldown% secondes");
        fr.put("infinite_block_lore_2_no_cooldown", "Pas de cooldown");
        fr.put("infinite_block_lore_3", "Le bloc sera automatiquement converti");
        fr.put("gift_received_success", "Cadeau reçu: %gift% de %sender%");
        fr.put("progress_bar_title", "Progrès: %filled%/%total%");
        fr.put("win_title", "GAGNÉ!");
        fr.put("win_subtitle", "Boîte complètement remplie!");
        fr.put("win_actionbar", "GAGNÉ #%wins%! La boîte sera vidée pour redémarrer...");
        fr.put("game_paused", "Jeu en pause");
        fr.put("game_resumed", "Jeu repris");
        fr.put("module_loaded", "Minijeu BedrockBox v%version% chargé!");
        fr.put("module_unloaded", "Minijeu BedrockBox déchargé!");
        translations.put("FR", fr);

        Map<String, String> it = new HashMap<>();
        it.put("box_created", "Scatola di Bedrock creata! Dimensione: %size%x%size%x%height%");
        it.put("game_started", "Gioco avviato! Riempi la scatola con blocchi!");
        it.put("block_placed", "Blocco posizionato! Progresso: %filled%/%total%");
        it.put("cooldown_active", "⏱️ Puoi posizionare solo un blocco al secondo!");
        it.put("tnt_spawned", "%count% TNT generato da %sender%!");
        it.put("box_filled", "Scatola riempita con blocchi");
        it.put("game_stopped", "Gioco fermato e scatola rimossa");
        it.put("no_active_game", "Nessun gioco attivo");
        it.put("player_not_found", "Giocatore non trovato: %player%");
        it.put("disabled", "Minigioco BedrockBox è disabilitato");
        it.put("unknown_action", "Azione sconosciuta: %action%");
        it.put("error", "Errore: %error%");
        it.put("status_retrieved", "Stato recuperato con successo");
        it.put("box_reset", "Scatola resettata");
        it.put("no_players", "Nessun giocatore online");
        it.put("block_outside_box", "Puoi posizionare blocchi solo all'interno della scatola!");
        it.put("gift_id_missing", "ID regalo mancante!");
        it.put("gift_received_actionbar", ChatColor.YELLOW + "%sender% " + ChatColor.GRAY + "ha inviato " +
                ChatColor.GREEN + "%count%x " + ChatColor.AQUA + "%gift%!");
        it.put("gift_received_subtitle", ChatColor.GRAY + "%sender% ha inviato %count%x!");
        it.put("box_created_log", "Scatola di Bedrock creata a %x%, %y%, %z%");
        it.put("game_start_title", "🎮 BedrockBox");
        it.put("game_start_subtitle", "Riempi la scatola con blocchi!");
        it.put("error_log", "Errore in BedrockBox: %error%");
        it.put("infinite_block_name", "Blocco Infinito");
        it.put("infinite_block_lore_1", "Posiziona blocchi nella scatola!");
        it.put("infinite_block_lore_2", "Cooldown: %cooldown% secondi");
        it.put("infinite_block_lore_2_no_cooldown", "Nessun cooldown");
        it.put("infinite_block_lore_3", "Il blocco verrà convertito automaticamente");
        it.put("gift_received_success", "Regalo ricevuto: %gift% da %sender%");
        it.put("progress_bar_title", "Progresso: %filled%/%total%");
        it.put("win_title", "VINTO!");
        it.put("win_subtitle", "Scatola completamente riempita!");
        it.put("win_actionbar", "VINTO #%wins%! La scatola sarà svuotata per riavviare...");
        it.put("game_paused", "Gioco in pausa");
        it.put("game_resumed", "Gioco ripreso");
        it.put("module_loaded", "Minigioco BedrockBox v%version% caricato!");
        it.put("module_unloaded", "Minigioco BedrockBox scaricato!");
        translations.put("IT", it);

        languageManager.addMinigameTranslations(getName().toLowerCase(), translations);
    }

    /**
     * Sends the pack to one player only when the manager, the pack file and a server URL are all
     * available; each missing piece logs a warning and returns. The manager is fetched lazily in
     * case it was unavailable during onLoad.
     */
    public void sendResourcePackToPlayer(Player player) {
        if (resourcePackManager == null) {
            resourcePackManager = corePlugin.getResourcePackManager();
        }
        if (resourcePackManager == null) {
            corePlugin.getLogger().warning("[BedrockBox] ResourcePackManager not available from Core Plugin!");
            return;
        }
        File resourcePackFile = resourcePackManager.getResourcePackFile();
        if (resourcePackFile == null || !resourcePackFile.exists()) {
            corePlugin.getLogger().warning("[BedrockBox] Resource pack file not found!");
            return;
        }
        String resourcePackUrl = resourcePackManager.getResourcePackServerUrl();
        if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            corePlugin.getLogger().warning("[BedrockBox] Resource pack server not running!");
            return;
        }
        resourcePackManager.sendResourcePack(player, resourcePackUrl);
    }

    /**
     * Uses getResourcePackUrl rather than the server URL, and checks it once at call time. The
     * send itself runs 60 ticks, about three seconds, later for everyone online at that moment.
     */
    private void sendResourcePackToAllPlayers() {
        if (resourcePackManager == null) {
            resourcePackManager = corePlugin.getResourcePackManager();
        }
        if (resourcePackManager == null) {
            corePlugin.getLogger().warning("[BedrockBox] ResourcePackManager not available from Core Plugin!");
            return;
        }
        String resourcePackUrl = resourcePackManager.getResourcePackUrl();
        if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            corePlugin.getLogger().warning("[BedrockBox] Resource Pack URL not available on load!");
            return;
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                int sent = 0;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.isOnline()) {
                        resourcePackManager.sendResourcePack(player, resourcePackUrl);
                        sent++;
                    }
                }
                if (sent > 0) {
                    corePlugin.getLogger().info("[BedrockBox] Resource Pack sent to " + sent + " players (Module Load).");
                }
            }
        }.runTaskLater(corePlugin, 60L);
    }

    /**
     * Handles two cases independently. If the joining player owns the running game, they are
     * re-equipped after 20 ticks. With auto_send_resourcepack on, any joining player gets the pack
     * after 40 ticks.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!moduleEnabled) return;
        final Player player = event.getPlayer();
        // Compared by UUID because the Player object held in activePlayer belongs to the earlier
        // session. The new object replaces it once the delayed task confirms the game is still
        // running.
        if (gameActive && activePlayer != null && player.getUniqueId().equals(activePlayer.getUniqueId())) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Conditions are checked again because the player may leave, or the game may
                    // stop or pause, during the 20-tick delay.
                    if (player.isOnline() && gameActive && activePlayer != null &&
                            player.getUniqueId().equals(activePlayer.getUniqueId())) {
                        activePlayer = player;
                        player.setGameMode(GameMode.CREATIVE);
                        // The inventory is cleared without being saved; savedInventory still holds
                        // the contents from createBox, and that is what stopGame restores.
                        player.getInventory().clear();
                        player.getInventory().setItemInMainHand(infiniteBlockItem.clone());
                        player.updateInventory();
                        player.setFoodLevel(20);
                        player.setSaturation(20f);
                        player.setExhaustion(0f);
                        createScoreboard(player);
                        // The old bar is dropped here; startActionBarUpdates then builds a fresh
                        // one that shows to the new Player object.
                        if (progressBossBar != null) {
                            progressBossBar.removeAll();
                            progressBossBar = null;
                        }
                        startActionBarUpdates();
                        int blockRange = config.getInt("settings.block_range", 10);
                        setBlockInteractionRange(player, blockRange);
                    }
                }
            }.runTaskLater(corePlugin, 20L);
        }
        if (config.getBoolean("settings.auto_send_resourcepack", true)) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (player.isOnline()) {
                        if (resourcePackManager == null) {
                            resourcePackManager = corePlugin.getResourcePackManager();
                        }
                        if (resourcePackManager != null) {
                            String resourcePackUrl = resourcePackManager.getResourcePackUrl();
                            if (resourcePackUrl != null && !resourcePackUrl.isEmpty()) {
                                corePlugin.getLogger().info("[BedrockBox] Sending Resource Pack to " + player.getName() + " (Server-Join)...");
                                resourcePackManager.sendResourcePack(player, resourcePackUrl);
                            }
                        }
                    }
                }
            }.runTaskLater(corePlugin, 40L);
        }
    }

    /**
     * Handles only the active player's placements made with the infinite item; other players and
     * other items pass through untouched. Placements outside the interior or within the cooldown
     * are cancelled with an action-bar notice. Accepted placements are recoloured to their layer
     * material, counted, and checked for a full box.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!gameActive || activePlayer == null) return;
        Player player = event.getPlayer();
        if (!player.getUniqueId().equals(activePlayer.getUniqueId())) return;
        ItemStack item = event.getItemInHand();
        // isSimilar compares type and meta but not amount, so a stack of any size of the infinite
        // item matches.
        if (item == null || !item.isSimilar(infiniteBlockItem)) return;
        final Location blockLoc = event.getBlockPlaced().getLocation();
        // isLocationInBox covers only the interior, so placing on the shell or in the world
        // outside is rejected.
        if (!isLocationInBox(blockLoc)) {
            event.setCancelled(true);
            sendActionBarMessage(player,
                    ChatColor.RED + languageManager.getMessage("minigames.bedrockbox.block_outside_box"),
                    60);
            return;
        }
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        int cooldownTicks = config.getInt("settings.placement_cooldown", 0);
        // The setting is read as ticks of 50 ms each, so 20 gives 1000 ms; 0 skips the check
        // entirely.
        long cooldownMs = cooldownTicks * 50L;
        if (cooldownTicks > 0 && lastPlaceTime.containsKey(playerId)) {
            long lastPlace = lastPlaceTime.get(playerId);
            long remaining = cooldownMs - (currentTime - lastPlace);
            if (remaining > 0) {
                event.setCancelled(true);
                // Rounds up to whole seconds: 700 ms left gives 0 + 1 = 1 s, 1500 ms gives 2 s,
                // and exactly 1000 ms also shows 2 s.
                long secondsRemaining = (remaining / 1000) + 1;
                sendActionBarMessage(player,
                        ChatColor.YELLOW + "⏱️ Cooldown: " + secondsRemaining + "s",
                        20);
                return;
            }
        }
        // Non-null whenever a box exists, since heights beyond the table reuse the last material.
        final Material targetMaterial = getLayerMaterialForLocation(blockLoc);
        if (targetMaterial != null) {
            // The type change is deferred one tick so it applies after the server has finished
            // placing the stone from this event.
            new BukkitRunnable() {
                @Override
                public void run() {
                    blockLoc.getBlock().setType(targetMaterial);
                }
            }.runTaskLater(corePlugin, 1L);
            // Only accepted placements update the timestamp, so rejected clicks do not extend the
            // wait.
            lastPlaceTime.put(playerId, currentTime);
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Refills the main hand a tick later in case the placement used up the stack.
                    if (player.getInventory().getItemInMainHand() == null ||
                            player.getInventory().getItemInMainHand().getAmount() == 0) {
                        player.getInventory().setItemInMainHand(infiniteBlockItem.clone());
                    }
                }
            }.runTaskLater(corePlugin, 1L);
            blocksPlaced++;
            // Progress is counted from placedBlocks, so the location must be added before the
            // full-box check below.
            placedBlocks.add(blockLoc);
            try {
                playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.2f);
            } catch (Exception e) {
                try {
                    playSound(player, Sound.valueOf("NOTE_PLING"), 0.5f, 1.2f);
                } catch (Exception ex) {
                }
            }
            // The countdown starts once the filled cells reach the interior total, for example 729
            // of 729 in a 9x9x9 box.
            if (!winCountdownActive) {
                int filled = countFilledBlocks();
                int total = boxBlocks.size();
                if (filled >= total) {
                    startWinCountdown();
                }
            }
        }
    }

    /**
     * The active player may break only cells the game recorded as filled; the shell, the floor and
     * every other block are protected from them while the game runs. Breaking a filled cell
     * removes it from placedBlocks, which lowers progress. Other players are not affected.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!gameActive || activePlayer == null) return;
        Player player = event.getPlayer();
        if (!player.getUniqueId().equals(activePlayer.getUniqueId())) return;
        Location blockLoc = event.getBlock().getLocation();
        if (!placedBlocks.contains(blockLoc)) {
            event.setCancelled(true);
            return;
        }
        // Block darf abgebaut werden
        placedBlocks.remove(blockLoc);
    }

    /**
     * While a game is active, every explosion, in any world, may destroy only interior cells; all
     * other blocks in its list, shell and outside world alike, are taken out of the list.
     * Destroyed cells leave placedBlocks, so progress drops and a running win countdown aborts at
     * its next step.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!gameActive || activePlayer == null) {
            return;
        }

        List<Block> blocksToRemove = new ArrayList<>();
        for (Block block : event.blockList()) {
            Location blockLoc = block.getLocation();

            // Blöcke im Inneren der Box dürfen zerstört werden
            if (boxBlocks.contains(blockLoc) && !wallBlocks.contains(blockLoc)) {
                if (placedBlocks.contains(blockLoc)) {
                    placedBlocks.remove(blockLoc);
                }
                continue;
            }

            // Wände, Boden und Blöcke außerhalb der Box bleiben erhalten
            blocksToRemove.add(block);
        }

        // Entferne geschützte Blöcke aus der Explosion-Liste
        event.blockList().removeAll(blocksToRemove);
    }

    /**
     * Builds a text bar of length characters, where the first percentage*length/100 are green and
     * the rest grey. Integer division rounds down, so 45% of 20 gives 9 green and 11 grey.
     */
    private String createProgressBar(int percentage, int length) {
        int filled = (percentage * length) / 100;
        StringBuilder bar = new StringBuilder();
        bar.append(ChatColor.GREEN);
        for (int i = 0; i < filled; i++) bar.append("█");
        bar.append(ChatColor.GRAY);
        for (int i = filled; i < length; i++) bar.append("█");
        return bar.toString();
    }

    /**
     * Sends nothing itself. It stores the message with an expiry of ticks*50 ms in shared fields,
     * so 60 ticks keeps it for 3 s, and the action bar task displays it. There is a single slot,
     * so a later call replaces an earlier message.
     */
    private void sendActionBarMessage(Player player, String message, int ticks) {
        currentActionBarMessage = message;
        actionBarMessageExpiry = System.currentTimeMillis() + (ticks * 50L);
    }

    /**
     * Tries the server's sendActionBar(String). If that method is missing at runtime
     * (NoSuchMethodError) or the call throws, the text goes to chat with a [BedrockBox] prefix
     * instead.
     */
    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) return;

        try {
            try {
                player.sendActionBar(message);
            } catch (NoSuchMethodError e) {
                player.sendMessage(ChatColor.GRAY + "[BedrockBox] " + ChatColor.RESET + message);
            }
        } catch (Exception e) {
            player.sendMessage(ChatColor.GRAY + "[BedrockBox] " + ChatColor.RESET + message);
        }
    }

    /**
     * Fade-in, stay and fade-out times are in ticks; any exception from the call is swallowed.
     */
    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null || !player.isOnline()) return;
        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any existing bar with a new one shown to the active player, titled filled/total and
     * coloured by progress: red below 50%, yellow from 50%, green when full. For example, 400 of
     * 729 is about 0.55, which is yellow. An empty interior yields progress 0 instead of a
     * division by zero.
     */
    private void createProgressBossBar() {
        if (activePlayer == null || !activePlayer.isOnline()) return;
        if (progressBossBar != null) {
            progressBossBar.removeAll();
            progressBossBar = null;
        }

        int filled = countFilledBlocks();
        int total = boxBlocks.size();
        Map<String, String> progressReplacements = Map.of(
                "%filled%", String.valueOf(filled),
                "%total%", String.valueOf(total)
        );
        String title = ChatColor.YELLOW + languageManager.getMessage("minigames.bedrockbox.progress_bar_title", progressReplacements);
        double progress = total > 0 ? (double) filled / total : 0;

        progressBossBar = Bukkit.createBossBar(
                title,
                BarColor.GREEN,
                BarStyle.SOLID
        );
        progressBossBar.setProgress(progress);
        progressBossBar.addPlayer(activePlayer);
        progressBossBar.setVisible(true);
        if (progress >= 1.0) {
            progressBossBar.setColor(BarColor.GREEN);
        } else if (progress >= 0.5) {
            progressBossBar.setColor(BarColor.YELLOW);
        } else {
            progressBossBar.setColor(BarColor.RED);
        }
    }

    /**
     * Recomputes the same title, progress and colour as createProgressBossBar on every action-bar
     * run. It does nothing when no bar exists or the player is offline.
     */
    private void updateProgressBossBar() {
        if (progressBossBar == null || activePlayer == null || !activePlayer.isOnline()) return;
        int filled = countFilledBlocks();
        int total = boxBlocks.size();
        double progress = total > 0 ? (double) filled / total : 0;
        progressBossBar.setProgress(progress);

        Map<String, String> progressReplacements = Map.of(
                "%filled%", String.valueOf(filled),
                "%total%", String.valueOf(total)
        );
        String title = ChatColor.YELLOW + languageManager.getMessage("minigames.bedrockbox.progress_bar_title", progressReplacements);
        progressBossBar.setTitle(title);

        if (progress >= 1.0) {
            progressBossBar.setColor(BarColor.GREEN);
        } else if (progress >= 0.5) {
            progressBossBar.setColor(BarColor.YELLOW);
        } else {
            progressBossBar.setColor(BarColor.RED);
        }
    }

    /**
     * Detaches all viewers before dropping the reference, so no player keeps a stale bar on
     * screen.
     */
    private void removeProgressBossBar() {
        if (progressBossBar != null) {
            progressBossBar.removeAll();
            progressBossBar = null;
        }
    }

    /**
     * Plays at the player's own location. A null sound or an offline player is ignored, and
     * exceptions from the call are swallowed.
     */
    private void playSound(Player player, Sound sound, float volume, float pitch) {
        if (player == null || !player.isOnline() || sound == null) return;
        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Exception e) {
        }
    }

    /**
     * First runs the vanilla attribute command from the console, with the range truncated to an
     * integer (10.7 becomes 10). Only if dispatching throws does it fall back to reflection: it
     * looks up getAttribute by NamespacedKey, then by String, and sets the base value when an
     * AttributeInstance comes back. Every failure is swallowed.
     */
    private void setBlockInteractionRange(Player player, double range) {
        if (player == null || !player.isOnline()) return;
        try {
            String command = "attribute " + player.getName() + " minecraft:block_interaction_range base set " + (int)range;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Exception e) {
            try {
                AttributeInstance attribute = null;
                try {
                    java.lang.reflect.Method getAttributeMethod = player.getClass().getMethod("getAttribute", NamespacedKey.class);
                    NamespacedKey key = new NamespacedKey("minecraft", "block_interaction_range");
                    Object attrInstance = getAttributeMethod.invoke(player, key);
                    if (attrInstance != null && attrInstance instanceof AttributeInstance) {
                        attribute = (AttributeInstance) attrInstance;
                    }
                } catch (Exception reflectionException) {
                    try {
                        java.lang.reflect.Method getAttributeMethod = player.getClass().getMethod("getAttribute", String.class);
                        Object attrInstance = getAttributeMethod.invoke(player, "minecraft:block_interaction_range");
                        if (attrInstance != null && attrInstance instanceof AttributeInstance) {
                            attribute = (AttributeInstance) attrInstance;
                        }
                    } catch (Exception fallbackException) {
                    }
                }
                if (attribute != null) {
                    attribute.setBaseValue(range);
                }
            } catch (Exception fallbackException) {
            }
        }
    }

    /**
     * Cancels any previous display task, rebuilds the boss bar, and starts a task that runs
     * immediately and then every 10 ticks (half a second). The task cancels itself and removes the
     * bar once the game stops or pauses or the player goes offline.
     */
    private void startActionBarUpdates() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
        }
        createProgressBossBar();
        actionBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
                    cancel();
                    removeProgressBossBar();
                    return;
                }
                updateProgressBossBar();
                StringBuilder actionBar = new StringBuilder();
                // A live temporary message comes first, followed by a separator when a timer or
                // counters are expected to follow.
                if (!currentActionBarMessage.isEmpty() && System.currentTimeMillis() < actionBarMessageExpiry) {
                    actionBar.append(currentActionBarMessage);
                    if (gameStartTime > 0 || tntCount > 0 || wins > 0) {
                        actionBar.append(ChatColor.GRAY).append(" | ");
                    }
                }
                // Elapsed play time excludes finished pauses and any pause in progress. For
                // example, 125,000 ms gives 125 s and shows 02:05; minutes are not capped at 59.
                if (gameStartTime > 0 && gameActive) {
                    long currentTime = System.currentTimeMillis();
                    long currentPauseDuration = pauseStartTime > 0 ? (currentTime - pauseStartTime) : 0;
                    long elapsed = currentTime - gameStartTime - pausedTime - currentPauseDuration;
                    long seconds = elapsed / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    actionBar.append(ChatColor.AQUA).append("⏱ ")
                            .append(String.format("%02d:%02d", minutes, seconds));
                }
                // The TNT and win counters appear only when no temporary message is live, so gift
                // and countdown notices take their place.
                if (currentActionBarMessage.isEmpty() || System.currentTimeMillis() >= actionBarMessageExpiry) {
                    if (actionBar.length() > 0) {
                        actionBar.append(ChatColor.GRAY).append(" | ");
                    }
                    actionBar.append(ChatColor.RED).append("💣 TNT: ").append(tntCount);
                    actionBar.append(ChatColor.GRAY).append(" | ");
                    actionBar.append(ChatColor.GOLD).append("🏆 Wins: ").append(wins);
                }
                if (actionBar.length() > 0) {
                    sendActionBar(activePlayer, actionBar.toString());
                }
                // An expired message is cleared so the isEmpty checks short-circuit on later runs.
                if (System.currentTimeMillis() >= actionBarMessageExpiry) {
                    currentActionBarMessage = "";
                }
                // Hunger is refilled on every run, which holds food and saturation at 20 for the
                // whole game.
                if (activePlayer != null && activePlayer.isOnline() && gameActive) {
                    activePlayer.setFoodLevel(20);
                    activePlayer.setSaturation(20f);
                    activePlayer.setExhaustion(0f);
                }
            }
        }.runTaskTimer(corePlugin, 0L, 10L);
    }

    /**
     * Tests against the interior only: X and Z in [start, start+boxSize) and Y in [centerY,
     * centerY+boxHeight). With centre X 100 and size 9, startX is 96, and X values 96 to 104
     * qualify. Returns false when no box exists or the location is in another world.
     */
    private boolean isLocationInBox(Location loc) {
        if (boxCenter == null || !loc.getWorld().equals(gameWorld)) return false;
        int halfSize = boxSize / 2;
        int startX = boxCenter.getBlockX() - halfSize;
        int startZ = boxCenter.getBlockZ() - halfSize;
        int startY = boxCenter.getBlockY();
        int endY = startY + boxHeight;
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        return x >= startX && x < startX + boxSize &&
                z >= startZ && z < startZ + boxSize &&
                y >= startY && y < endY;
    }

    /**
     * Maps height above the box base to layerMaterials; below the base or beyond the table it
     * returns the last entry. For example, relative Y 4 gives gold and 12 gives diamond. Returns
     * null only when no box exists.
     */
    private Material getLayerMaterialForLocation(Location loc) {
        if (boxCenter == null) return null;
        int relativeY = loc.getBlockY() - boxCenter.getBlockY();
        if (relativeY >= 0 && relativeY < layerMaterials.length) {
            return layerMaterials[relativeY];
        }
        return layerMaterials[layerMaterials.length - 1];
    }

    /**
     * Stops any game, which restores the player and the landscape, before logging.
     */
    @Override
    public void onUnload() {
        stopGame();
        corePlugin.getLogger().info(languageManager.getMessage("minigames.bedrockbox.module_unloaded"));
    }

    /**
     * Dispatches on the lower-cased action name, with gift and gift_received as aliases. Every
     * reply is a JSON object with success and message. Exceptions from any handler, including a
     * null action or a parameter of the wrong JSON type, are logged and turned into an error reply
     * instead of propagating.
     */
    @Override
    public JsonObject handleWebhook(String action, JsonObject params) {
        if (!moduleEnabled) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.disabled"));
        }
        try {
            switch (action.toLowerCase()) {
                case "create":
                    return handleCreate(params);
                case "stop":
                    return handleStop();
                case "pauseresume":
                    return handlePause();
                case "tnt":
                    return handleSpawnTNT(params);
                case "gift":
                case "gift_received":
                    return handleGiftReceived(params);
                case "fill":
                    return handleFill();
                case "status":
                    return handleStatus();
                case "reset":
                    return handleReset(params);
                default:
                    return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.unknown_action",
                            Map.of("%action%", action)));
            }
        } catch (Exception e) {
            // Uses the exception's message, or its toString text when the message is null.
            Map<String, String> errorReplacements = Map.of("%error%", e.getMessage() != null ? e.getMessage() : e.toString());
            corePlugin.getLogger().severe(languageManager.getMessage("minigames.bedrockbox.error_log", errorReplacements));
            e.printStackTrace();
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.error", errorReplacements));
        }
    }

    private JsonObject handleCreate(JsonObject params) {
        String playerName = params.has("player") ? params.get("player").getAsString() : null;
        Player player = null;
        if (playerName != null && !playerName.equals("@a")) {
            player = Bukkit.getPlayerExact(playerName);
            if (player == null) {
                Map<String, String> replacements = Map.of("%player%", playerName);
                return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.player_not_found", replacements));
            }
        } else {
            List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (onlinePlayers.isEmpty()) {
                return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_players"));
            }
            // The first entry of whatever order the server returns its online players in.
            player = onlinePlayers.get(0);
        }
        stopGame();
        if (params.has("size")) {
            boxSize = params.get("size").getAsInt();
            if (boxSize < 3) boxSize = 3;
            // Even sizes are bumped up so the interior stays symmetric around the player's block:
            // 10 becomes 11, and 2 becomes 3 through the minimum.
            if (boxSize % 2 == 0) boxSize++;
        }
        if (params.has("height")) {
            boxHeight = params.get("height").getAsInt();
            if (boxHeight < 3) boxHeight = 3;
            // Height is clamped to 3..21; layers above 9 reuse the last layer material. Size and
            // height persist into later creates that omit them.
            if (boxHeight > 21) boxHeight = 21;
        }
        createBox(player.getLocation(), player);
        Map<String, String> replacements = Map.of("%size%", String.valueOf(boxSize), "%height%", String.valueOf(boxHeight));
        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.box_created", replacements));
    }

    private JsonObject handleStop() {
        stopGame();
        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.game_stopped"));
    }

    /**
     * Requires a running, unpaused game. The sender name falls back from sender to username to
     * Viewer, and count defaults to 1.
     */
    private JsonObject handleSpawnTNT(JsonObject params) {
        if (!gameActive || boxCenter == null) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_active_game"));
        }
        String senderName = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() : "Viewer";
        int count = params.has("count") ? params.get("count").getAsInt() : 1;
        spawnTNT(count, senderName);
        Map<String, String> replacements = Map.of("%count%", String.valueOf(count), "%sender%", senderName);
        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.tnt_spawned", replacements));
    }

    /**
     * Only displays the gift; it triggers no blocks or TNT. A missing or zero gift ID is rejected.
     * When the resource pack maps a glyph to the ID, the glyph prefixes both an action bar message
     * and a title; without a glyph, only an action bar line with a gift emoji is shown.
     */
    private JsonObject handleGiftReceived(JsonObject params) {
        if (!gameActive || activePlayer == null) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_active_game"));
        }

        // Parameter names accept both snake_case and camelCase spellings, checked in that order.
        int giftId = params.has("gift_id") ? params.get("gift_id").getAsInt() :
                params.has("giftId") ? params.get("giftId").getAsInt() : 0;
        String senderName = params.has("sender") ? params.get("sender").getAsString() :
                params.has("username") ? params.get("username").getAsString() :
                        params.has("user") ? params.get("user").getAsString() : "Viewer";
        String giftName = params.has("gift_name") ? params.get("gift_name").getAsString() :
                params.has("giftName") ? params.get("giftName").getAsString() : "Geschenk";
        int count = params.has("count") ? params.get("count").getAsInt() : 1;

        if (giftId == 0) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.gift_id_missing"));
        }

        if (resourcePackManager == null) {
            resourcePackManager = corePlugin.getResourcePackManager();
        }

        // The manager may be absent, or may have no glyph for this ID; either case takes the emoji
        // branch.
        Character unicode = resourcePackManager != null ? resourcePackManager.getUnicodeForGift(giftId) : null;
        if (unicode != null) {
            String giftIcon = String.valueOf(unicode);
            Map<String, String> giftReplacements = Map.of(
                    "%sender%", senderName,
                    "%count%", String.valueOf(count),
                    "%gift%", giftName
            );
            String actionBarMsg = giftIcon + " " +
                    languageManager.getMessage("minigames.bedrockbox.gift_received_actionbar", giftReplacements);
            sendActionBarMessage(activePlayer, actionBarMsg, 80);
            String title = giftIcon + " " + ChatColor.YELLOW + giftName;
            String subtitle = languageManager.getMessage("minigames.bedrockbox.gift_received_subtitle", giftReplacements);
            sendTitle(activePlayer, title, subtitle, 5, 40, 10);
        } else {
            Map<String, String> fallbackReplacements = Map.of(
                    "%sender%", senderName,
                    "%count%", String.valueOf(count),
                    "%gift%", giftName
            );
            String actionBarMsg = ChatColor.GOLD + "🎁 " +
                    languageManager.getMessage("minigames.bedrockbox.gift_received_actionbar", fallbackReplacements);
            sendActionBarMessage(activePlayer, actionBarMsg, 80);
        }

        Map<String, String> successReplacements = Map.of("%gift%", giftName, "%sender%", senderName);
        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.gift_received_success", successReplacements));
    }

    /**
     * Fills the whole interior at once, which normally starts the win countdown straight away.
     */
    private JsonObject handleFill() {
        if (!gameActive || boxCenter == null) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_active_game"));
        }
        fillBoxWithBlocks();
        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.box_filled"));
    }

    /**
     * Reports state whether or not a game is running. Play time excludes pauses, including a pause
     * in progress, and is 0 when no timer is set.
     */
    private JsonObject handleStatus() {
        JsonObject data = new JsonObject();
        data.addProperty("active", gameActive);
        data.addProperty("box_size", boxSize);
        data.addProperty("box_height", boxHeight);
        data.addProperty("filled_blocks", countFilledBlocks());
        data.addProperty("total_blocks", boxBlocks.size());
        data.addProperty("player", activePlayer != null ? activePlayer.getName() : "none");
        data.addProperty("blocks_placed", blocksPlaced);
        data.addProperty("tnt_count", tntCount);
        if (gameStartTime > 0) {
            long currentPauseDuration = pauseStartTime > 0 ? (System.currentTimeMillis() - pauseStartTime) : 0;
            long elapsed = System.currentTimeMillis() - gameStartTime - pausedTime - currentPauseDuration;
            long seconds = elapsed / 1000;
            data.addProperty("play_time_seconds", seconds);
        } else {
            data.addProperty("play_time_seconds", 0);
        }
        JsonObject response = createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.status_retrieved"));
        response.add("data", data);
        return response;
    }

    /**
     * Empties the interior without stopping the game or touching the counters or timer. The title
     * naming the requester appears only when user or sender is given.
     */
    private JsonObject handleReset(JsonObject params) {
        if (!gameActive || boxCenter == null) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_active_game"));
        }

        String userInfo = "";
        if (params != null && params.has("user")) {
            userInfo = params.get("user").getAsString();
        } else if (params != null && params.has("sender")) {
            userInfo = params.get("sender").getAsString();
        }

        clearBox();

        if (activePlayer != null && activePlayer.isOnline() && !userInfo.isEmpty()) {
            sendTitle(activePlayer,
                    ChatColor.YELLOW + "🔄 Box zurückgesetzt",
                    ChatColor.GRAY + "von " + ChatColor.AQUA + userInfo,
                    5, 60, 10);
        }

        return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.box_reset"));
    }

    /**
     * Toggles between running and paused whenever a box exists. Pausing records the start time and
     * stops the display task. Resuming adds the pause length to pausedTime, so a 30 s pause shifts
     * the timer back by 30 s, and restarts the task with a new boss bar. While paused, gameActive
     * is false, so placements, TNT, gifts and fills are refused.
     */
    private JsonObject handlePause() {
        if (boxCenter == null) {
            return createErrorResponse(languageManager.getMessage("minigames.bedrockbox.no_active_game"));
        }
        gameActive = !gameActive;
        if (gameActive) {
            if (pauseStartTime > 0) {
                long pauseDuration = System.currentTimeMillis() - pauseStartTime;
                pausedTime += pauseDuration;
                pauseStartTime = 0;
            }
            startActionBarUpdates();
            return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.game_resumed"));
        } else {
            pauseStartTime = System.currentTimeMillis();
            if (actionBarTask != null) {
                actionBarTask.cancel();
                actionBarTask = null;
            }
            return createSuccessResponse(languageManager.getMessage("minigames.bedrockbox.game_paused"));
        }
    }

    /**
     * Builds a fresh box around center for player. Order matters: a full scan records original
     * materials before any block changes, a second pass lays the floor and walls and clears the
     * interior, and only then is player state saved and replaced. The region extends one block
     * past each horizontal side and one below, with no roof; size 9 and height 9 give 11x11x10 =
     * 1210 cells, of which 729 are interior and 481 shell.
     */
    private void createBox(Location center, Player player) {
        stopGame();
        boxCenter = center.clone();
        gameWorld = center.getWorld();
        boxBlocks.clear();
        wallBlocks.clear();
        placedBlocks.clear();
        originalBlocks.clear();
        originalBlocksByKey.clear();
        activePlayer = player;
        lastPlaceTime.clear();

        // Sammle Originalblöcke für Wiederherstellung beim Spielende
        int halfSize = boxSize / 2;
        int startX = center.getBlockX() - halfSize;
        int startZ = center.getBlockZ() - halfSize;
        int startY = center.getBlockY();
        int endY = startY + boxHeight;
        // Each original material is stored under both a Location key and a world,x,y,z string key.
        for (int x = startX - 1; x <= startX + boxSize; x++) {
            for (int z = startZ - 1; z <= startZ + boxSize; z++) {
                for (int y = startY - 1; y < endY; y++) {
                    Location loc = new Location(gameWorld, x, y, z);
                    Material originalMaterial = loc.getBlock().getType();
                    originalBlocks.put(loc, originalMaterial);
                    originalBlocksByKey.put(getLocationKey(loc), originalMaterial);
                }
            }
        }
        for (int x = startX - 1; x <= startX + boxSize; x++) {
            for (int z = startZ - 1; z <= startZ + boxSize; z++) {
                for (int y = startY - 1; y < endY; y++) {
                    Location loc = new Location(gameWorld, x, y, z);
                    // Shell cells are the outer ring in X or Z at every layer, plus the whole
                    // floor layer just below startY.
                    boolean isWall = (x == startX - 1 || x == startX + boxSize ||
                            z == startZ - 1 || z == startZ + boxSize);
                    boolean isFloor = (y == startY - 1);
                    boolean isCeiling = false;
                    boolean isCorner = ((x == startX - 1 || x == startX + boxSize) &&
                            (z == startZ - 1 || z == startZ + boxSize));
                    if (isWall || isFloor) {
                        Material blockType = determineBoxBlockType(x, z, y,
                                startX, startZ, startY, endY, isWall, isFloor, isCeiling, isCorner);
                        loc.getBlock().setType(blockType);
                        wallBlocks.add(loc);
                    } else {
                        // Setting the interior to air removes whatever terrain was there;
                        // restoreOriginalLandscape puts it back later.
                        loc.getBlock().setType(Material.AIR);
                        boxBlocks.add(loc);
                    }
                }
            }
        }
        addDecorativeElements(startX, startZ, startY, endY, boxSize);
        // Teleports to the exact centre X and Z at the interior's lowest layer, so the player
        // stands on the new floor.
        Location tpLoc = new Location(gameWorld, center.getX(), startY, center.getZ());
        player.teleport(tpLoc);
        // Saved before the switch to creative so stopGame can hand it back.
        savedGameMode = player.getGameMode();
        player.setGameMode(GameMode.CREATIVE);
        player.setFoodLevel(10);
        player.setSaturation(10f);

        int blockRange = config.getInt("settings.block_range", 10);
        setBlockInteractionRange(player, blockRange);

        if (gameWorld != null) {
            // Tile drops stay off during play, so broken and exploded blocks drop no items.
            originalTileDropValue = gameWorld.getGameRuleValue(GameRule.DO_TILE_DROPS);
            gameWorld.setGameRule(GameRule.DO_TILE_DROPS, false);
        }
        // The inventory is saved before clearing; afterwards the player holds only the infinite
        // item.
        savedInventory = player.getInventory().getContents();
        player.getInventory().clear();
        player.getInventory().setItemInMainHand(infiniteBlockItem.clone());
        player.updateInventory();
        createScoreboard(player);
        blocksPlaced = 0;
        tntCount = 0;
        gameStartTime = System.currentTimeMillis();
        pausedTime = 0;
        pauseStartTime = 0;
        currentActionBarMessage = "";
        // Set after all other state is ready, so the listeners and handlers only act on a complete
        // box.
        gameActive = true;
        Map<String, String> boxReplacements = Map.of(
                "%x%", String.valueOf(center.getBlockX()),
                "%y%", String.valueOf(center.getBlockY()),
                "%z%", String.valueOf(center.getBlockZ())
        );
        corePlugin.getLogger().info(languageManager.getMessage("minigames.bedrockbox.box_created_log", boxReplacements));
        sendTitle(player,
                ChatColor.GOLD + languageManager.getMessage("minigames.bedrockbox.game_start_title"),
                ChatColor.GREEN + languageManager.getMessage("minigames.bedrockbox.game_start_subtitle"),
                0, 40, 10);
        try {
            playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
        } catch (Exception e) {
            try {
                playSound(player, Sound.valueOf("LEVEL_UP"), 0.8f, 1.2f);
            } catch (Exception ex) {
            }
        }
        startActionBarUpdates();
    }

    /**
     * Chooses a shell material from position alone. The floor is a checkerboard: bedrock where x+z
     * is even, black glass otherwise, which also holds for negative coordinates since only
     * equality with 0 is tested. Corner columns are obsidian at the lowest and highest layers and
     * black glass between. Other wall cells are grey glass at the lowest and second-highest
     * layers; between those, positions alternate along the wall between a cyan/clear pattern and a
     * light blue/white pattern.
     */
    private Material determineBoxBlockType(int x, int z, int y, int startX, int startZ,
            int startY, int endY, boolean isWall, boolean isFloor,
            boolean isCeiling, boolean isCorner) {
        if (isFloor) {
            if ((x + z) % 2 == 0) {
                return Material.BEDROCK;
            } else {
                return Material.BLACK_STAINED_GLASS;
            }
        } else if (isCeiling) {
            if ((x - startX) % 3 == 1 && (z - startZ) % 3 == 1) {
                return Material.SEA_LANTERN;
            } else if ((x + z) % 2 == 0) {
                return Material.GLASS;
            } else {
                return Material.BLUE_STAINED_GLASS;
            }
        } else if (isCorner) {
            if (y == startY || y == endY - 1) {
                return Material.OBSIDIAN;
            } else {
                return Material.BLACK_STAINED_GLASS;
            }
        } else if (isWall) {
            if (y == startY || y == endY - 2) {
                return Material.GRAY_STAINED_GLASS;
            } else {
                // wallPos is the offset along the wall: the Z offset on the two walls facing X and
                // the X offset on the others, so the stripes run along each wall.
                int wallPos = (x == startX - 1 || x == startX + boxSize) ?
                        (z - startZ) : (x - startX);
                if (wallPos % 2 == 0) {
                    if (y % 3 == 1) {
                        return Material.CYAN_STAINED_GLASS;
                    } else {
                        return Material.GLASS;
                    }
                } else {
                    if (y % 4 == 2) {
                        return Material.LIGHT_BLUE_STAINED_GLASS;
                    } else {
                        return Material.WHITE_STAINED_GLASS;
                    }
                }
            }
        }
        // Fallback for any combination not matched above.
        return Material.GLASS;
    }

    /**
     * Puts glass panes on the four corner columns at even Y layers, and glowstone every third
     * block along each wall at mid-height. Height 9 gives mid-height startY+4, and size 9 gives
     * offsets 1, 4 and 7. Each position is changed and added to wallBlocks only when wallBlocks
     * does not already contain it.
     */
    private void addDecorativeElements(int startX, int startZ, int startY, int endY, int boxSize) {
        for (int y = startY; y < endY - 1; y++) {
            if (y % 2 == 0) {
                Location nwCorner = new Location(gameWorld, startX - 1, y, startZ - 1);
                if (!wallBlocks.contains(nwCorner)) {
                    nwCorner.getBlock().setType(Material.GLASS_PANE);
                    wallBlocks.add(nwCorner);
                }
                Location neCorner = new Location(gameWorld, startX + boxSize, y, startZ - 1);
                if (!wallBlocks.contains(neCorner)) {
                    neCorner.getBlock().setType(Material.GLASS_PANE);
                    wallBlocks.add(neCorner);
                }
                Location swCorner = new Location(gameWorld, startX - 1, y, startZ + boxSize);
                if (!wallBlocks.contains(swCorner)) {
                    swCorner.getBlock().setType(Material.GLASS_PANE);
                    wallBlocks.add(swCorner);
                }
                Location seCorner = new Location(gameWorld, startX + boxSize, y, startZ + boxSize);
                if (!wallBlocks.contains(seCorner)) {
                    seCorner.getBlock().setType(Material.GLASS_PANE);
                    wallBlocks.add(seCorner);
                }
            }
        }
        int midHeight = startY + (endY - startY) / 2;
        for (int i = 1; i < boxSize; i += 3) {
            Location northGlow = new Location(gameWorld, startX + i, midHeight, startZ - 1);
            if (!wallBlocks.contains(northGlow)) {
                northGlow.getBlock().setType(Material.GLOWSTONE);
                wallBlocks.add(northGlow);
            }
            Location southGlow = new Location(gameWorld, startX + i, midHeight, startZ + boxSize);
            if (!wallBlocks.contains(southGlow)) {
                southGlow.getBlock().setType(Material.GLOWSTONE);
                wallBlocks.add(southGlow);
            }
            Location westGlow = new Location(gameWorld, startX - 1, midHeight, startZ + i);
            if (!wallBlocks.contains(westGlow)) {
                westGlow.getBlock().setType(Material.GLOWSTONE);
                wallBlocks.add(westGlow);
            }
            Location eastGlow = new Location(gameWorld, startX + boxSize, midHeight, startZ + i);
            if (!wallBlocks.contains(eastGlow)) {
                eastGlow.getBlock().setType(Material.GLOWSTONE);
                wallBlocks.add(eastGlow);
            }
        }
    }

    /**
     * Spawns count primed TNT at random points above the box. X and Z fall within ±(boxSize-2)/2
     * of the centre (±3.5 for size 9), and Y between boxHeight+2 and boxHeight+5 above the base.
     * Fuses last 40 to 59 ticks. tntCount grows by count before spawning, and a non-empty sender
     * name is shown above each TNT.
     */
    private void spawnTNT(int count, String senderName) {
        if (boxCenter == null || !gameActive || activePlayer == null) return;
        Random random = new Random();
        tntCount += count;
        for (int i = 0; i < count; i++) {
            double x = boxCenter.getX() + (random.nextDouble() - 0.5) * (boxSize - 2);
            double y = boxCenter.getY() + boxHeight + 2 + random.nextDouble() * 3;
            double z = boxCenter.getZ() + (random.nextDouble() - 0.5) * (boxSize - 2);
            Location tntLoc = new Location(gameWorld, x, y, z);
            TNTPrimed tnt = gameWorld.spawn(tntLoc, TNTPrimed.class);
            tnt.setFuseTicks(40 + random.nextInt(20));
            if (senderName != null && !senderName.isEmpty()) {
                tnt.setCustomName(senderName);
                tnt.setCustomNameVisible(true);
            }
        }
        Map<String, String> tntReplacements = Map.of(
                "%sender%", senderName,
                "%count%", String.valueOf(count)
        );
        String title = ChatColor.RED + "💣 TNT INCOMING!";
        String subtitle = ChatColor.YELLOW + languageManager.getMessage("minigames.bedrockbox.tnt_spawned", tntReplacements);
        sendTitle(activePlayer, title, subtitle, 0, 40, 10);
        try {
            playSound(activePlayer, Sound.ENTITY_TNT_PRIMED, 1.0f, 0.8f);
        } catch (Exception e) {
            try {
                playSound(activePlayer, Sound.valueOf("ENTITY_TNT_PRIMED"), 1.0f, 0.8f);
            } catch (Exception ex) {
            }
        }
        // Particles appear 60 ticks later, just after the longest possible fuse. boxCenter is read
        // when the task runs, so if the game was stopped by then, spawnStars' null check skips
        // them.
        if (config.getBoolean("settings.fireworks_on_tnt", true)) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    spawnStars(boxCenter);
                }
            }.runTaskLater(corePlugin, 60L);
        }
    }

    /**
     * Emits ten bursts of five particles at random points within the box volume, retrying with
     * CRIT when the chosen particle throws.
     */
    private void spawnStars(Location center) {
        if (center == null || gameWorld == null) return;
        Particle particleType = getAvailableParticle();
        for (int i = 0; i < 10; i++) {
            Location starLoc = center.clone().add(
                    (Math.random() - 0.5) * boxSize,
                    Math.random() * boxHeight,
                    (Math.random() - 0.5) * boxSize
            );
            try {
                gameWorld.spawnParticle(particleType, starLoc, 5, 0.3, 0.3, 0.3, 0.1);
            } catch (Exception e) {
                try {
                    gameWorld.spawnParticle(Particle.CRIT, starLoc, 5, 0.3, 0.3, 0.3, 0.1);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the first non-null candidate. TOTEM and FIREWORKS_SPARK are looked up by name, so a
     * missing enum constant yields null instead of an error; CRIT, referenced directly, is chosen
     * otherwise.
     */
    private Particle getAvailableParticle() {
        Particle[] candidates = {
                tryGetParticle("TOTEM"),
                tryGetParticle("FIREWORKS_SPARK"),
                Particle.CRIT,
                Particle.VILLAGER_HAPPY,
                Particle.HEART
        };
        for (Particle particle : candidates) {
            if (particle != null) {
                return particle;
            }
        }
        return Particle.CRIT;
    }

    /**
     * valueOf throws IllegalArgumentException for names that the running server's enum does not
     * contain.
     */
    private Particle tryGetParticle(String name) {
        try {
            return Particle.valueOf(name);
        } catch (IllegalArgumentException | NoSuchFieldError e) {
            return null;
        }
    }

    /**
     * Sets every interior cell to its layer material and records it as filled, then starts the win
     * countdown if every cell counts as filled. Looping over the box bounds and checking boxBlocks
     * limits the changes to cells that createBox recorded.
     */
    private void fillBoxWithBlocks() {
        if (boxCenter == null || !gameActive) return;
        int halfSize = boxSize / 2;
        int startX = boxCenter.getBlockX() - halfSize;
        int startZ = boxCenter.getBlockZ() - halfSize;
        int startY = boxCenter.getBlockY();
        for (int y = 0; y < boxHeight; y++) {
            Material mat = layerMaterials[Math.min(y, layerMaterials.length - 1)];
            for (int x = 0; x < boxSize; x++) {
                for (int z = 0; z < boxSize; z++) {
                    Location loc = new Location(gameWorld, startX + x, startY + y, startZ + z);
                    if (boxBlocks.contains(loc)) {
                        loc.getBlock().setType(mat);
                        placedBlocks.add(loc);
                    }
                }
            }
        }
        if (!winCountdownActive && countFilledBlocks() >= boxBlocks.size()) {
            startWinCountdown();
        }
    }

    /**
     * Turns every interior cell to air and forgets all filled cells, leaving the shell, the
     * counters and the timer as they are.
     */
    private void clearBox() {
        if (boxCenter == null) return;
        int halfSize = boxSize / 2;
        int startX = boxCenter.getBlockX() - halfSize;
        int startZ = boxCenter.getBlockZ() - halfSize;
        int startY = boxCenter.getBlockY();
        for (int y = 0; y < boxHeight; y++) {
            for (int x = 0; x < boxSize; x++) {
                for (int z = 0; z < boxSize; z++) {
                    Location loc = new Location(gameWorld, startX + x, startY + y, startZ + z);
                    if (boxBlocks.contains(loc)) {
                        loc.getBlock().setType(Material.AIR);
                    }
                }
            }
        }
        placedBlocks.clear();
    }

    /**
     * Writes recorded materials back across the region that createBox scanned, recomputed from the
     * current box fields; a cell with no record becomes air. setType(..., false) skips physics
     * updates, so neighbouring blocks are not disturbed while the area is rewritten. Afterwards
     * all location sets and records are emptied.
     */
    private void restoreOriginalLandscape() {
        if (boxCenter == null || gameWorld == null) return;

        int halfSize = boxSize / 2;
        int startX = boxCenter.getBlockX() - halfSize;
        int startZ = boxCenter.getBlockZ() - halfSize;
        int startY = boxCenter.getBlockY();
        int endY = startY + boxHeight;

        for (int x = startX - 1; x <= startX + boxSize; x++) {
            for (int z = startZ - 1; z <= startZ + boxSize; z++) {
                for (int y = startY - 1; y < endY; y++) {
                    Location loc = new Location(gameWorld, x, y, z);
                    Material originalMaterial = originalBlocksByKey.get(getLocationKey(loc));
                    if (originalMaterial == null) {
                        originalMaterial = originalBlocks.get(loc);
                    }
                    if (originalMaterial != null) {
                        loc.getBlock().setType(originalMaterial, false);
                    } else {
                        loc.getBlock().setType(Material.AIR, false);
                    }
                }
            }
        }

        originalBlocks.clear();
        originalBlocksByKey.clear();
        boxBlocks.clear();
        wallBlocks.clear();
        placedBlocks.clear();
    }

    /**
     * Builds world,x,y,z from block coordinates, for example world,100,64,-20; returns null when
     * the location has no world.
     */
    private String getLocationKey(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * Starts the five-step countdown once. Extra calls while one is running, or without an online
     * player, do nothing.
     */
    private void startWinCountdown() {
        if (winCountdownActive || activePlayer == null || !activePlayer.isOnline()) return;
        winCountdownActive = true;
        startWinCountdownStep(5);
    }

    /**
     * Each step first rechecks that the game is running and the box is still full. If the box is
     * damaged, it shows a notice and clears the flag so a later full box can start a new
     * countdown. Steps 5 and 4 wait 20 ticks; from 3 down the wait grows by 5 ticks per step (25,
     * 30, 35), so the whole countdown takes 130 ticks before handleWin.
     */
    private void startWinCountdownStep(int secondsLeft) {
        if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
            winCountdownActive = false;
            return;
        }
        int filled = countFilledBlocks();
        int total = boxBlocks.size();
        if (filled < total) {
            winCountdownActive = false;
            sendTitle(activePlayer,
                    ChatColor.RED + "💥 Box beschädigt!",
                    ChatColor.YELLOW + "Spiel geht weiter...",
                    0, 40, 10);
            sendActionBarMessage(activePlayer,
                    ChatColor.RED + "Box wurde zerstört! Weiterbauen...",
                    80);
            return;
        }
        if (secondsLeft > 0) {
            sendTitle(activePlayer,
                    ChatColor.GOLD + "🏆 Box voll!",
                    ChatColor.YELLOW + String.valueOf(secondsLeft) + " Sekunden für TNT...",
                    0, 40, 10);
            sendActionBarMessage(activePlayer,
                    ChatColor.GOLD + "🏆 WIN in " + secondsLeft + " Sekunden! " +
                            ChatColor.RED + "💣 TNT kann noch geschickt werden!",
                    20);
            long delay = 20L;
            if (secondsLeft <= 3) {
                delay = 20L + (4 - secondsLeft) * 5L;
            }
            new BukkitRunnable() {
                @Override
                public void run() {
                    startWinCountdownStep(secondsLeft - 1);
                }
            }.runTaskLater(corePlugin, delay);
        } else {
            winCountdownActive = false;
            handleWin();
        }
    }

    /**
     * Win without a requester, so the restart title names nobody; this is the form reached from
     * the countdown.
     */
    private void handleWin() {
        handleWin(null);
    }

    /**
     * Counts the win, reports the play time to the record manager, and shows a title, a sound and
     * an action bar message. 100 ticks later it clears the interior and restarts the round's
     * counters and timer while keeping wins.
     */
    private void handleWin(JsonObject params) {
        if (activePlayer == null || !activePlayer.isOnline()) return;
        wins++;

        // Calculate game duration for record
        long gameTimeSeconds = 0;
        boolean isNewRecord = false;
        if (gameStartTime > 0) {
            // Record time in whole seconds minus completed pauses, so 125,400 ms of play gives
            // 125.
            gameTimeSeconds = (System.currentTimeMillis() - gameStartTime - pausedTime) / 1000;
            // Check and save record
            if (corePlugin.getRecordManager() != null) {
                isNewRecord = corePlugin.getRecordManager().checkAndSaveRecord(
                        getName(),
                        activePlayer.getName(),
                        gameTimeSeconds
                );
            }
        }

        String title = ChatColor.GOLD + "🏆 " + languageManager.getMessage("minigames.bedrockbox.win_title");
        String subtitle = ChatColor.GREEN + languageManager.getMessage("minigames.bedrockbox.win_subtitle");

        // Show record message in subtitle if it's a new record
        if (isNewRecord && corePlugin.getRecordManager() != null) {
            String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
            Map<String, String> recordReplacements = Map.of(
                    "{time}", timeFormatted,
                    "{player}", activePlayer.getName()
            );
            // The core record message uses brace placeholders, unlike this module's percent ones.
            String recordMsg = languageManager.getMessage("core.records.new_record", recordReplacements);
            subtitle += " " + ChatColor.YELLOW + recordMsg;
        }

        sendTitle(activePlayer, title, subtitle, 0, 40, 10);
        try {
            playSound(activePlayer, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        } catch (Exception e) {
            try {
                playSound(activePlayer, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            } catch (Exception ex) {
                try {
                    playSound(activePlayer, Sound.valueOf("LEVEL_UP"), 1.0f, 1.0f);
                } catch (Exception exc) {
                }
            }
        }

        Map<String, String> winReplacements = Map.of("%wins%", String.valueOf(wins));
        String winMessage = ChatColor.GOLD + "🎉 " + languageManager.getMessage("minigames.bedrockbox.win_actionbar", winReplacements);

        // Add record notification to action bar if new record
        if (isNewRecord && corePlugin.getRecordManager() != null) {
            String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
            Map<String, String> recordReplacements = Map.of(
                    "{time}", timeFormatted,
                    "{player}", activePlayer.getName()
            );
            String recordMsg = languageManager.getMessage("core.records.new_record", recordReplacements);
            winMessage += " " + ChatColor.YELLOW + recordMsg;
        }

        sendActionBarMessage(activePlayer, winMessage, 100);

        if (activePlayer != null && activePlayer.isOnline() && gameScoreboard != null) {
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                scoreboardHelper.updateScoreboardRecord(gameScoreboard, getName());
            }
        }

        // The box reference is captured so the delayed reset is skipped if stopGame or createBox
        // replaced boxCenter in the meantime; the check compares identity, not equality.
        final Location winBoxCenter = boxCenter;
        new BukkitRunnable() {
            @Override
            public void run() {
                if (boxCenter != winBoxCenter) return;
                clearBox();
                blocksPlaced = 0;
                tntCount = 0;
                pausedTime = 0;
                pauseStartTime = 0;
                // The timer restarts from now, so the next round is timed from zero.
                gameStartTime = System.currentTimeMillis();
                String userInfo = "";
                if (params != null && params.has("user")) {
                    userInfo = " von " + params.get("user").getAsString();
                } else if (params != null && params.has("sender")) {
                    userInfo = " von " + params.get("sender").getAsString();
                }
                sendTitle(activePlayer,
                        ChatColor.AQUA + "🔄 Neustart" + userInfo,
                        ChatColor.GRAY + "Wins: " + ChatColor.GOLD + wins,
                        0, 40, 10);
                if (activePlayer != null && activePlayer.isOnline()) {
                    activePlayer.getInventory().setItemInMainHand(infiniteBlockItem.clone());
                    activePlayer.updateInventory();
                }
            }
        }.runTaskLater(corePlugin, 100L);
    }

    /**
     * Counts recorded filled cells that are not air right now. A cell emptied by a path other than
     * this class's handlers therefore lowers the count while staying in the set. Blocks placed in
     * the interior with other items are never recorded, so they never count.
     */
    private int countFilledBlocks() {
        int filled = 0;
        for (Location loc : placedBlocks) {
            if (loc.getBlock().getType() != Material.AIR) {
                filled++;
            }
        }
        return filled;
    }

    /**
     * Prefers the core ScoreboardHelper, which builds a scoreboard with a record line, and keeps
     * its sidebar objective. Without the helper, it builds a new scoreboard whose sidebar title is
     * the resource pack's logo glyph, or ? when no manager exists, and assigns it to the player.
     * Failures are logged as warnings.
     */
    private void createScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;

        try {
            // Use record-enabled scoreboard if available
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                gameScoreboard = scoreboardHelper.createScoreboardWithRecord(player, getName());
                if (gameScoreboard != null) {
                    logoObjective = gameScoreboard.getObjective(DisplaySlot.SIDEBAR);
                }
                return;
            }

            // Fallback to original implementation
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null) return;

            gameScoreboard = manager.getNewScoreboard();
            if (resourcePackManager == null) {
                resourcePackManager = corePlugin.getResourcePackManager();
            }
            char logoUnicode = resourcePackManager != null ? resourcePackManager.getLogoUnicode() : '?';
            String logoChar = String.valueOf(logoUnicode);
            logoObjective = gameScoreboard.registerNewObjective("bedrockbox_logo", "dummy", logoChar);
            logoObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
            logoObjective.setDisplayName(logoChar);
            player.setScoreboard(gameScoreboard);
        } catch (Exception e) {
            corePlugin.getLogger().warning("Failed to create scoreboard: " + e.getMessage());
        }
    }

    /**
     * Gives the player a new empty scoreboard, which drops the game sidebar.
     */
    private void removeScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        try {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager != null) {
                player.setScoreboard(manager.getNewScoreboard());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reset used before building a box and on stop, unload and disable. gameActive goes false
     * first so the listeners and the display task stand down. The player gets back game mode,
     * inventory and full food, plus a summary title if any blocks were placed or TNT arrived, and
     * the landscape is restored before boxCenter is cleared. All counters, including wins, reset,
     * and tile drops return to the saved value.
     */
    private void stopGame() {
        gameActive = false;
        gameStartTime = 0;
        removeProgressBossBar();
        if (activePlayer != null && activePlayer.isOnline()) {
            removeScoreboard(activePlayer);
        }
        if (actionBarTask != null) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
        if (activePlayer != null) {
            activePlayer.setGameMode(savedGameMode);
            activePlayer.getInventory().setContents(savedInventory);
            activePlayer.updateInventory();
            activePlayer.setFoodLevel(20);
            activePlayer.setSaturation(20f);
            if (blocksPlaced > 0 || tntCount > 0) {
                String title = ChatColor.GOLD + "🎮 Spiel beendet!";
                String subtitle = ChatColor.GRAY + "Blöcke: " + ChatColor.GREEN + blocksPlaced +
                        ChatColor.GRAY + " | TNT: " + ChatColor.RED + tntCount;
                sendTitle(activePlayer, title, subtitle, 0, 40, 10);
            }
            activePlayer = null;
        }
        if (boxCenter != null) {
            // Must run while boxCenter is still set, because restoreOriginalLandscape returns
            // early without it.
            restoreOriginalLandscape();
            boxCenter = null;
        }
        lastPlaceTime.clear();
        blocksPlaced = 0;
        tntCount = 0;
        wins = 0;
        currentActionBarMessage = "";

        // Tile Drops auf den ursprünglichen Wert zurücksetzen
        if (gameWorld != null) {
            gameWorld.setGameRule(GameRule.DO_TILE_DROPS, originalTileDropValue);
        }
    }

    @Override
    public String getName() {
        return moduleName;
    }

    @Override
    public String getVersion() {
        return moduleVersion;
    }

    @Override
    public boolean isEnabled() {
        return moduleEnabled;
    }

    /**
     * Disabling also ends any running game, restoring the player and the landscape.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.moduleEnabled = enabled;
        if (!enabled) stopGame();
    }

    /**
     * Reply shape shared by every webhook action: a success flag plus a localised message.
     */
    private JsonObject createSuccessResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("message", message);
        return response;
    }

    private JsonObject createErrorResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("message", message);
        return response;
    }
}
