/*
 * Routes webhook action names to game control, queued path pieces, penalties, settings changes,
 * entity spawns and potion boosts, and answers each with a JSON success or error object built by
 * SkyrunnerPlugin. handleAction lowercases the name and splits it at the first underscore into a
 * category and a remainder. Known categories go to the matching handler. Any other name is matched
 * whole by handleCompleteAction, which reuses the same handlers. Lasting state goes through the
 * plugin's config manager and the GameManager; the class itself holds only these two references.
 * Creating a game by either route also starts it.
 */
package com.tortadex.minigames.skyrunner.webhook;

import com.tortadex.minigames.skyrunner.SkyrunnerPlugin;
import com.tortadex.minigames.skyrunner.game.GameManager;
import com.tortadex.minigames.skyrunner.path.PathCommand;
import com.tortadex.minigames.skyrunner.path.PathType;
import com.tortadex.minigames.skyrunner.penalty.PenaltyType;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;

/**
 * Handles webhook actions
 */
public class WebhookHandler {
    
    /**
     * Used for the enabled check and for reading and writing config values such as path length,
     * timer and default material.
     */
    private final SkyrunnerPlugin plugin;
    /**
     * Receives game control calls and queued paths, and supplies the active player, the finish
     * location and the penalty manager.
     */
    private final GameManager gameManager;
    
    public WebhookHandler(SkyrunnerPlugin plugin, GameManager gameManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
    }
    
    /**
     * Handle an action from webhook
     */
    public JsonObject handleAction(String action, JsonObject params, Player player) {
        // The check comes before any parsing, so a disabled module rejects every action, known or
        // not.
        if (!plugin.isEnabled()) {
            return SkyrunnerPlugin.createErrorResponse("Module is disabled");
        }
        
        // Parse action type
        String[] parts = action.toLowerCase().split("_", 2);
        // The split limit of 2 keeps later underscores in the remainder: "path_stairs_up" gives
        // category "path" and "stairs_up". A name with no underscore, such as "tnt", gives
        // category "tnt" and an empty remainder.
        String category = parts[0];
        String subAction = parts.length > 1 ? parts[1] : "";
        
        switch (category) {
            case "game":
                return handleGameAction(subAction, params, player);
            case "path":
                return handlePathAction(subAction, params);
            case "penalty":
                return handlePenaltyAction(subAction, params);
            case "settings":
                return handleSettingsAction(subAction, params);
            case "spawn":
                return handleSpawnAction(subAction, params);
            // The action is passed in its original case; handleCompleteAction lowercases it for
            // matching. For example, "stairs_up" splits to category "stairs" and lands here, where
            // it is matched as a whole.
            default:
                // Try as direct action
                return handleCompleteAction(action, params, player);
        }
    }
    
    /**
     * The action is the remainder after "game_", already lowercased. A bare "game" arrives as an
     * empty string and falls to the unknown-action error.
     */
    private JsonObject handleGameAction(String action, JsonObject params, Player player) {
        switch (action) {
            case "create":
                // Create game
                JsonObject createResult = createGame(params, player);
                // Auto-start the game if created successfully
                if (createResult.has("success") && createResult.get("success").getAsBoolean()) {
                    // Only a creation response whose success field is true goes on to startGame,
                    // and the start response replaces the creation message.
                    return startGame(params);
                }
                return createResult;
            case "stop":
                // The game is stopped before it is deleted. The reply reports success whatever
                // state the game was in.
                gameManager.stopGame();
                gameManager.deleteGame();
                return SkyrunnerPlugin.createSuccessResponse("Game stopped and deleted");
            case "pauseresume":
                // Toggles on the current paused flag. Unlike the direct "pauseresume" route, this
                // branch does not call isGameCreated first.
                if (gameManager.isGamePaused()) {
                    gameManager.resumeGame();
                    return SkyrunnerPlugin.createSuccessResponse("Game resumed");
                } else {
                    gameManager.pauseGame();
                    return SkyrunnerPlugin.createSuccessResponse("Game paused");
                }
            case "win":
                gameManager.forceWin();
                return SkyrunnerPlugin.createSuccessResponse("Win triggered");
            case "reset":
                gameManager.resetGame();
                return SkyrunnerPlugin.createSuccessResponse("Game reset");
            default:
                return SkyrunnerPlugin.createErrorResponse("Unknown game action: " + action);
        }
    }
    
    /**
     * The type is either the remainder of "path_<type>" or a whole direct action name. "right" and
     * "left" are not path types; they build a FORWARD path in a fixed direction.
     */
    private JsonObject handlePathAction(String type, JsonObject params) {
        // Handle both pathtype and direction-only actions
        PathType pathType = null;
        PathCommand.Direction autoDirection = null;
        
        // Check if it's a direction-only action
        if (type.equalsIgnoreCase("right")) {
            pathType = PathType.FORWARD;
            autoDirection = PathCommand.Direction.RIGHT;
        } else if (type.equalsIgnoreCase("left")) {
            pathType = PathType.FORWARD;
            autoDirection = PathCommand.Direction.LEFT;
        } else {
            // Try to parse as path type
            pathType = PathType.fromString(type);
            // PathType.fromString returns null for names it does not know, and that null ends the
            // call with an error before anything is queued.
            if (pathType == null) {
                return SkyrunnerPlugin.createErrorResponse("Unknown path type: " + type);
            }
        }
        
        // The length parameter is used as given. When it is absent, the stored path length from
        // config is used, which handleChangePathSize and the pathlength setting can change.
        int length = params.has("length") ? params.get("length").getAsInt() : plugin.getConfigManager().getPathLength();
        // Animation is on unless the request sends "animate": false.
        boolean animate = params.has("animate") ? params.get("animate").getAsBoolean() : true;
        
        PathCommand.Direction direction = autoDirection != null ? autoDirection : PathCommand.Direction.FORWARD;
        // An explicit direction parameter is honoured only when the type did not already fix one,
        // so "path_right" with "direction": "up" still goes right.
        if (params.has("direction") && autoDirection == null) {
            String dir = params.get("direction").getAsString().toLowerCase();
            switch (dir) {
                case "forward": direction = PathCommand.Direction.FORWARD; break;
                case "backward": direction = PathCommand.Direction.BACKWARD; break;
                case "right": direction = PathCommand.Direction.RIGHT; break;
                case "left": direction = PathCommand.Direction.LEFT; break;
                case "up": direction = PathCommand.Direction.UP; break;
                case "down": direction = PathCommand.Direction.DOWN; break;
                case "diagonal_right": direction = PathCommand.Direction.DIAGONAL_RIGHT; break;
                case "diagonal_left": direction = PathCommand.Direction.DIAGONAL_LEFT; break;
                // An unrecognised direction string, such as "north", picks a random direction
                // rather than failing.
                default: direction = PathCommand.Direction.random();
            }
        }
        
        Material material = null;
        if (params.has("material")) {
            // Material.valueOf throws for an unknown name. The exception is swallowed, so a bad
            // material name behaves as if none were sent.
            try {
                material = Material.valueOf(params.get("material").getAsString().toUpperCase());
            } catch (Exception ignored) {}
        }
        // The configured default material replaces a missing one only for path types whose own
        // default is STONE. Other types pass a null material on to PathCommand.
        if (material == null && pathType.getDefaultMaterial() == Material.STONE) {
            material = plugin.getConfigManager().getDefaultPathMaterial();
        }
        
        // The path is queued on the GameManager rather than built here, so the reply confirms
        // queueing only.
        gameManager.addPathToQueue(new PathCommand(pathType, length, material, direction, animate));
        
        return SkyrunnerPlugin.createSuccessResponse("Path added: " + pathType.getId());
    }
    
    private JsonObject handlePenaltyAction(String type, JsonObject params) {
        // The type comes either from the "penalty_" remainder or from a whole direct name such as
        // "slowness"; PenaltyType.fromString returns null when it does not recognise it.
        PenaltyType penaltyType = PenaltyType.fromString(type);
        if (penaltyType == null) {
            return SkyrunnerPlugin.createErrorResponse("Unknown penalty type: " + type);
        }
        
        Player target = gameManager.getActivePlayer();
        // A penalty needs an active player who is still online; either failure gives the same
        // error.
        if (target == null || !target.isOnline()) {
            return SkyrunnerPlugin.createErrorResponse("No active player");
        }
        
        // Level and duration fall back to the penalty type's own defaults, independently of each
        // other.
        int level = params.has("level") ? params.get("level").getAsInt() : penaltyType.getDefaultLevel();
        int duration = params.has("duration") ? params.get("duration").getAsInt() : penaltyType.getDefaultDuration();
        
        gameManager.getPenaltyManager().applyPenalty(target, penaltyType, level, duration);
        
        return SkyrunnerPlugin.createSuccessResponse("Penalty applied: " + penaltyType.getDisplayName());
    }
    
    private JsonObject handleSettingsAction(String setting, JsonObject params) {
        // Setting names are matched exactly. A known setting without its parameter breaks out to
        // the shared "Missing parameters" error below.
        switch (setting) {
            case "timer":
                if (params.has("seconds")) {
                    int seconds = params.get("seconds").getAsInt();
                    plugin.getConfigManager().setTimerSeconds(seconds);
                    return SkyrunnerPlugin.createSuccessResponse("Timer set to " + seconds + " seconds");
                }
                break;
            case "checkpoint":
                if (params.has("enabled")) {
                    boolean enabled = params.get("enabled").getAsBoolean();
                    plugin.getConfigManager().setCheckpointEnabled(enabled);
                    return SkyrunnerPlugin.createSuccessResponse("Checkpoint " + (enabled ? "enabled" : "disabled"));
                }
                break;
            case "material":
                if (params.has("type")) {
                    try {
                        // An unknown material name makes valueOf throw. That returns an error, and
                        // the stored default stays unchanged.
                        Material material = Material.valueOf(params.get("type").getAsString().toUpperCase());
                        plugin.getConfigManager().setDefaultPathMaterial(material);
                        return SkyrunnerPlugin.createSuccessResponse("Default material set to " + material.name());
                    } catch (Exception e) {
                        return SkyrunnerPlugin.createErrorResponse("Invalid material");
                    }
                }
                break;
            case "pathlength":
            // Both spellings set the same stored path length. Unlike handleChangePathSize, this
            // branch does not range-check the value.
            case "path_length":
                if (params.has("length")) {
                    int length = params.get("length").getAsInt();
                    plugin.getConfigManager().setPathLength(length);
                    return SkyrunnerPlugin.createSuccessResponse("Path length set to " + length);
                }
                break;
            default:
                return SkyrunnerPlugin.createErrorResponse("Unknown setting: " + setting);
        }
        
        return SkyrunnerPlugin.createErrorResponse("Missing parameters");
    }
    
    private JsonObject handleSpawnAction(String entity, JsonObject params) {
        // Only null is checked here. An active player who is offline is not rejected, unlike in
        // handlePenaltyAction.
        Player player = gameManager.getActivePlayer();
        if (player == null) {
            return SkyrunnerPlugin.createErrorResponse("No active player");
        }
        
        // At most 50 at a time, the bound of the path size too
        int count = params.has("count") ? Math.min(params.get("count").getAsInt(), 50) : 1;
        
        // The count is capped only from above: a count of 80 spawns 50. A count of 0 or less runs
        // no loop, yet still reports success, for example "Spawned 0 TNT".
        switch (entity.toLowerCase()) {
            case "tnt":
                for (int i = 0; i < count; i++) {
                    // Every TNT is spawned at the same point, 2 blocks above the player. Each one
                    // is registered with trackGameTNT so the game manager knows about it.
                    TNTPrimed tnt = player.getWorld().spawn(
                        player.getLocation().clone().add(0, 2, 0),
                        TNTPrimed.class
                    );
                    gameManager.trackGameTNT(tnt);
                }
                return SkyrunnerPlugin.createSuccessResponse("Spawned " + count + " TNT");
            
            case "zombie":
            case "skeleton":
            case "spider":
            case "creeper":
            case "witch":
            case "phantom":
            case "ghast":
            case "warden":
                // Spawn mobs at the finish line instead of the player location
                try {
                    // The case labels limit the input to these eight names, which valueOf matches
                    // in upper case. Any exception while spawning gives a generic error.
                    EntityType type = EntityType.valueOf(entity.toUpperCase());
                    org.bukkit.Location finishLoc = gameManager.getCurrentFinishLocation();
                    
                    // Without a finish location, the mobs spawn at the player instead.
                    if (finishLoc == null) {
                        // Fallback: spawn at player if no finish location
                        finishLoc = player.getLocation();
                    }
                    
                    for (int i = 0; i < count; i++) {
                        // The finish location is cloned each time, so the offsets never build up.
                        // The x and z offsets of 0.5 centre the mob on the block, and the y offset
                        // of 1 puts it one block up. All mobs share this spot.
                        org.bukkit.Location mobSpawn = finishLoc.clone().add(0.5, 1, 0.5);
                        finishLoc.getWorld().spawnEntity(mobSpawn, type);
                    }
                    return SkyrunnerPlugin.createSuccessResponse("Spawned " + count + " " + entity);
                } catch (Exception e) {
                    return SkyrunnerPlugin.createErrorResponse("Failed to spawn entity");
                }
            default:
                return SkyrunnerPlugin.createErrorResponse("Unknown entity: " + entity);
        }
    }
    
    // Handle complete actions
    private JsonObject handleCompleteAction(String action, JsonObject params, Player player) {
        // Handle special game control actions
        switch (action.toLowerCase()) {
            // This branch matches the whole lowercased name, for example "create", "tnt" or
            // "stairs_up". The handlers it calls still receive the original-case string, except
            // the TNT branch.
            case "create":
                // Create game
                JsonObject createResult = createGame(params, player);
                // Auto-start the game if created successfully
                if (createResult.has("success") && createResult.get("success").getAsBoolean()) {
                    return startGame(params);
                }
                return createResult;
            case "stop":
                gameManager.stopGame();
                gameManager.deleteGame();
                return SkyrunnerPlugin.createSuccessResponse("Game stopped and deleted");
            case "pauseresume":
                // This route refuses to toggle when no game has been created.
                if (!gameManager.isGameCreated()) {
                    return SkyrunnerPlugin.createErrorResponse("No active game");
                }
                if (gameManager.isGamePaused()) {
                    gameManager.resumeGame();
                    return SkyrunnerPlugin.createSuccessResponse("Game resumed");
                } else {
                    gameManager.pauseGame();
                    return SkyrunnerPlugin.createSuccessResponse("Game paused");
                }
            
            // Path Actions
            case "forward":
            case "straight":
            case "dotted":
            case "hole":
            case "platform":
            case "ice":
            case "soulsand":
            case "trap":
            case "gap":
            case "spikes":
            case "web":
            case "cobweb":
            case "tunnel":
            case "stairs_up":
            case "stairs_down":
            case "lava":
            case "parkour":
            case "right":
            case "left":
                // The path, penalty and spawn cases just forward the name. Each handler then
                // checks it again with its own parser, so a name listed here can still be rejected
                // there.
                return handlePathAction(action, params);
            
            // Penalty Actions
            case "speed":
            case "slowness":
            case "blindness":
            case "levitation":
            case "poison":
            case "lightning":
            case "spawnmobs":
            case "multipath":
            case "traparea":
            case "shuffle":
                return handlePenaltyAction(action, params);
            
            // Spawn Actions
            case "zombie":
            case "skeleton":
            case "spider":
            case "creeper":
            case "witch":
            case "phantom":
            case "ghast":
            case "warden":
                return handleSpawnAction(action, params);
            case "tnt":
                // The literal "tnt" is passed rather than the action, so mixed-case input still
                // matches in handleSpawnAction.
                return handleSpawnAction("tnt", params);
            
            // Boost Actions
            case "run":
            case "jump":
                // The boost handler lowercases the type itself before matching.
                return handleBoostAction(action, params);
            
            // Path size adjustment
            case "changesize":
            case "setpathsize":
            case "setpathlength":
                // All three names go to the same validated setter, which uses the "size" or
                // "length" parameter.
                return handleChangePathSize(params);
            
            default:
                return SkyrunnerPlugin.createErrorResponse("Unknown action: " + action);
        }
    }
    
    private JsonObject createGame(JsonObject params, Player player) {
        org.bukkit.Location location = null;
        
        // The location is chosen in this order: explicit x, y and z coordinates; then the calling
        // player's location; then the first online player's location.
        if (params.has("x") && params.has("y") && params.has("z")) {
            double x = params.get("x").getAsDouble();
            double y = params.get("y").getAsDouble();
            double z = params.get("z").getAsDouble();
            // The world defaults to the name "world" when none is given.
            String worldName = params.has("world") ? params.get("world").getAsString() : "world";
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(worldName);
            
            // An unknown world name leaves the location null. The player-based branches were
            // already skipped, so the request ends with "No location available".
            if (world != null) {
                location = new org.bukkit.Location(world, x, y, z);
            }
        } else if (player != null) {
            location = player.getLocation();
        } else {
            Player firstPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (firstPlayer != null) {
                location = firstPlayer.getLocation();
            }
        }
        
        if (location == null) {
            return SkyrunnerPlugin.createErrorResponse("No location available");
        }
        
        // Get player from params or default
        if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            // getPlayerExact returns null when no online player has that exact name, and the next
            // step then falls back to the first online player.
            player = Bukkit.getPlayerExact(playerName);
        }
        
        if (player == null) {
            // The first online player is whichever one the online-players collection yields first.
            player = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        }
        
        if (player == null) {
            return SkyrunnerPlugin.createErrorResponse("No players online");
        }
        
        gameManager.createGame(location, player);
        // The reply shows block coordinates, which are floored: x 10.7 is shown as 10, and x -0.5
        // as -1.
        return SkyrunnerPlugin.createSuccessResponse("Game created at " + location.getBlockX() + ", " + 
            location.getBlockY() + ", " + location.getBlockZ());
    }
    
    private JsonObject startGame(JsonObject params) {
        // When no game exists, one is created at the first online player's location before
        // starting. Otherwise startGame runs on the existing game.
        if (!gameManager.isGameCreated()) {
            Player player = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (player == null) {
                return SkyrunnerPlugin.createErrorResponse("No players online to create game");
            }
            gameManager.createGame(player.getLocation(), player);
        }
        
        gameManager.startGame();
        return SkyrunnerPlugin.createSuccessResponse("Game started!");
    }
    
    private JsonObject handleBoostAction(String type, JsonObject params) {
        Player player = gameManager.getActivePlayer();
        if (player == null) {
            return SkyrunnerPlugin.createErrorResponse("No active player");
        }
        
        // The duration is in seconds and is multiplied by 20 ticks per second: the default of 30
        // seconds gives 600 ticks.
        int duration = params.has("duration") ? params.get("duration").getAsInt() : 30;
        int level = params.has("level") ? params.get("level").getAsInt() : 1;
        
        switch (type.toLowerCase()) {
            case "run":
                // The level is passed as the amplifier, which starts at 0, so the default of 1
                // gives Speed II. The last two arguments make the effect ambient and hide its
                // particles.
                player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.SPEED, duration * 20, level, true, false));
                return SkyrunnerPlugin.createSuccessResponse("Speed boost applied");
                
            case "jump":
                player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.JUMP_BOOST, duration * 20, level, true, false));
                return SkyrunnerPlugin.createSuccessResponse("Jump boost applied");
                
            default:
                return SkyrunnerPlugin.createErrorResponse("Unknown boost type: " + type);
        }
    }
    
    private JsonObject handleChangePathSize(JsonObject params) {
        // At least one of the two keys is required. When both are present, "size" takes priority.
        if (!params.has("size") && !params.has("length")) {
            return SkyrunnerPlugin.createErrorResponse("Missing 'size' or 'length' parameter");
        }
        
        int size = params.has("size") ? params.get("size").getAsInt() : 
                   (params.has("length") ? params.get("length").getAsInt() : 10);
        
        // Validate size
        if (size < 1 || size > 50) {
            return SkyrunnerPlugin.createErrorResponse("Path size must be between 1 and 50");
        }
        
        // This stored value becomes the default length in handlePathAction when a request sends no
        // length of its own.
        plugin.getConfigManager().setPathLength(size);
        return SkyrunnerPlugin.createSuccessResponse("Path size set to " + size);
    }
}
