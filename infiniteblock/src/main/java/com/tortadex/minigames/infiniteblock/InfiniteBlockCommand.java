/*
 * Turns /inf_block chat commands into game actions. Most subcommands build a JsonObject of
 * parameters, pass it to module.handleWebhook under an action name, and report the JSON reply to
 * the sender. handleResult prints most replies as a green or red message, based on the "success"
 * flag. The combo, team, leaderboard and status subcommands print their own fields when the reply
 * carries them. Numeric arguments go through parseInt, which falls back to a default chosen per
 * subcommand, and onTabComplete offers subcommand names and a few fixed second-argument values
 * filtered by what has been typed.
 */
package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The same object serves as executor and tab completer for one command, so the subcommand names in
 * the switch and the list in onTabComplete are kept in two separate places and must be edited
 * together.
 */
public class InfiniteBlockCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Every game action goes through this module, and its isEnabled check gates all subcommands,
     * including help.
     */
    private final InfiniteBlockModule module;
    private final MinecraftWebhookPlugin corePlugin;
    
    public InfiniteBlockCommand(InfiniteBlockModule module, MinecraftWebhookPlugin corePlugin) {
        this.module = module;
        this.corePlugin = corePlugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check runs before argument parsing, so while the module is disabled even help
        // prints only this line.
        if (!module.isEnabled()) {
            sender.sendMessage(ChatColor.RED + "InfiniteBlock module is not enabled!");
            return true;
        }
        
        // With no subcommand, help is shown, which also keeps args[0] below from being read on an
        // empty array.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Only the subcommand is lower-cased, so 'Create' matches 'create', while later arguments
        // such as block or power-up types reach the module exactly as typed.
        String subCommand = args[0].toLowerCase();
        JsonObject params = new JsonObject();
        
        // Добавляем имя игрока если это игрок
        if (sender instanceof Player) {
            // Console and other non-player senders produce params with no player key at all.
            params.addProperty("player", sender.getName());
        }
        
        // Every branch returns true, so Bukkit never falls back to printing the command's usage
        // text, and all feedback comes from the messages sent here.
        switch (subCommand) {
            case "create":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Health defaults to 200 when it is absent or not an integer: 'create abc'
                    // sends 200, while 'create 500 DIAMOND_BLOCK' sends 500 plus the block type.
                    params.addProperty("health", args.length > 1 ? parseInt(args[1], 200) : 200);
                    if (args.length > 2) {
                        params.addProperty("blockType", args[2]);
                    }
                    JsonObject result = module.handleWebhook("create", params);
                    handleResult(sender, result);
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                }
                return true;
                
            case "stop":
                JsonObject stopResult = module.handleWebhook("stop", params);
                handleResult(sender, stopResult);
                return true;
                
            case "pauseresume":
                JsonObject pauseResult = module.handleWebhook("pauseresume", params);
                handleResult(sender, pauseResult);
                return true;
                
            // '+' and 'add' share one branch, and amount defaults to 100, so '/inf_block + 25'
            // sends 25 and a bare '/inf_block +' sends 100. A signed value like '-50' parses and
            // is passed on unchanged.
            case "+":
            case "add":
                int addAmount = args.length > 1 ? parseInt(args[1], 100) : 100;
                params.addProperty("amount", addAmount);
                // The action name sent to the module is not always the subcommand itself: '+' maps
                // to addhealth and zombie to spawnzombie. Renaming a subcommand therefore leaves
                // the module side untouched.
                JsonObject addResult = module.handleWebhook("addhealth", params);
                handleResult(sender, addResult);
                return true;
                
            case "-":
            case "remove":
                // This mirrors the add branch with the same default of 100, sent as removehealth.
                int removeAmount = args.length > 1 ? parseInt(args[1], 100) : 100;
                params.addProperty("amount", removeAmount);
                JsonObject removeResult = module.handleWebhook("removehealth", params);
                handleResult(sender, removeResult);
                return true;
                
            case "set":
                // The set subcommand requires an argument, but a non-numeric one still falls back
                // to 200 instead of producing an error.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /inf_block set <health>");
                    return true;
                }
                params.addProperty("health", parseInt(args[1], 200));
                JsonObject setResult = module.handleWebhook("sethealth", params);
                handleResult(sender, setResult);
                return true;
                
            case "changeblock":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /inf_block changeblock <block-type>");
                    return true;
                }
                // The block type is sent exactly as typed, keeping its case; the tab-completion
                // list only suggests values.
                params.addProperty("blockType", args[1]);
                JsonObject blockResult = module.handleWebhook("changeblock", params);
                handleResult(sender, blockResult);
                return true;
                
            case "slow":
                // Both slow and fast default to 10, a unit that help describes as seconds.
                int slowAmount = args.length > 1 ? parseInt(args[1], 10) : 10;
                params.addProperty("amount", slowAmount);
                JsonObject slowResult = module.handleWebhook("slow", params);
                handleResult(sender, slowResult);
                return true;
                
            case "fast":
                int fastAmount = args.length > 1 ? parseInt(args[1], 10) : 10;
                params.addProperty("amount", fastAmount);
                JsonObject fastResult = module.handleWebhook("fast", params);
                handleResult(sender, fastResult);
                return true;
                
            case "zombie":
                // The nickname defaults to 'Viewer'. Only args[1] is read, so a name typed with
                // spaces keeps just its first word.
                String nickname = args.length > 1 ? args[1] : "Viewer";
                params.addProperty("nickname", nickname);
                JsonObject zombieResult = module.handleWebhook("spawnzombie", params);
                handleResult(sender, zombieResult);
                return true;
                
            case "zombie_jack":
                String nicknameJack = args.length > 1 ? args[1] : "Viewer";
                params.addProperty("nickname", nicknameJack);
                JsonObject zombieJackResult = module.handleWebhook("spawnzombiejack", params);
                handleResult(sender, zombieJackResult);
                return true;
                
            case "pickaxe":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // This is handled here without calling the module and adds a plain diamond
                    // pickaxe to the player's inventory.
                    ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
                    player.getInventory().addItem(pickaxe);
                    sender.sendMessage(ChatColor.GREEN + "Pickaxe given!");
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                }
                return true;
                
            case "powerup":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /inf_block powerup <type> [duration]");
                    sender.sendMessage(ChatColor.YELLOW + "Types: SPEED, DAMAGE, REGEN, STRENGTH, LUCK");
                    return true;
                }
                params.addProperty("type", args[1]);
                // Duration is sent only when it is given, so leaving it out leaves the choice to
                // the module; a non-numeric duration becomes 30.
                if (args.length > 2) {
                    params.addProperty("duration", parseInt(args[2], 30));
                }
                JsonObject powerUpResult = module.handleWebhook("powerup", params);
                handleResult(sender, powerUpResult);
                return true;
                
            case "combo":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // This overwrites the player property set earlier with the same name.
                    params.addProperty("player", player.getName());
                    JsonObject comboResult = module.handleWebhook("combo", params);
                    // A combo key marks a stats reply, and the multiplier is then read as an int
                    // as well; any other reply is shown as a plain success or error.
                    if (comboResult.has("combo")) {
                        sender.sendMessage(ChatColor.YELLOW + "Combo: " + ChatColor.WHITE + comboResult.get("combo").getAsInt());
                        sender.sendMessage(ChatColor.YELLOW + "Multiplier: " + ChatColor.WHITE + comboResult.get("multiplier").getAsInt());
                    } else {
                        handleResult(sender, comboResult);
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                }
                return true;
                
            case "team":
                // The team subcommand needs an action and a team name. When args[3] is present it
                // replaces the sender's name in the player property, so the command can target
                // another player.
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /inf_block team <create|join|leave|stats> <teamName> [player]");
                    return true;
                }
                params.addProperty("action", args[1]);
                params.addProperty("teamName", args[2]);
                if (args.length > 3) {
                    params.addProperty("player", args[3]);
                }
                JsonObject teamResult = module.handleWebhook("team", params);
                // Only a reply carrying totalDamage is shown as team stats, and that reply must
                // also contain teamName and members.
                if (teamResult.has("totalDamage")) {
                    sender.sendMessage(ChatColor.GOLD + "=== Team " + teamResult.get("teamName").getAsString() + " ===");
                    sender.sendMessage(ChatColor.YELLOW + "Members: " + ChatColor.WHITE + teamResult.get("members").getAsInt());
                    sender.sendMessage(ChatColor.YELLOW + "Total Damage: " + ChatColor.WHITE + teamResult.get("totalDamage").getAsInt());
                } else {
                    handleResult(sender, teamResult);
                }
                return true;
                
            case "bossmode":
                if (args.length > 1) {
                    // Phases are sent only when given, and a non-numeric value becomes 3.
                    params.addProperty("phases", parseInt(args[1], 3));
                }
                JsonObject bossResult = module.handleWebhook("bossmode", params);
                handleResult(sender, bossResult);
                return true;
                
            case "multiblock":
                JsonObject multiResult = module.handleWebhook("multiblock", params);
                handleResult(sender, multiResult);
                return true;
                
            case "leaderboard":
                // The limit defaults to 10. For example, 'leaderboard 5' requests five rows, each
                // printed as 'rank. name - damage DMG (hits hits)'.
                int limit = args.length > 1 ? parseInt(args[1], 10) : 10;
                params.addProperty("limit", limit);
                JsonObject leaderboardResult = module.handleWebhook("leaderboard", params);
                // Rows are printed only on success. A successful reply without a leaderboard array
                // prints just the header, and each entry must have rank, player, damage and hits.
                if (leaderboardResult.has("success") && leaderboardResult.get("success").getAsBoolean()) {
                    sender.sendMessage(ChatColor.GOLD + "=== Leaderboard ===");
                    if (leaderboardResult.has("leaderboard")) {
                        JsonArray leaderboard = leaderboardResult.getAsJsonArray("leaderboard");
                        for (int i = 0; i < leaderboard.size(); i++) {
                            JsonObject entry = leaderboard.get(i).getAsJsonObject();
                            int rank = entry.get("rank").getAsInt();
                            String playerName = entry.get("player").getAsString();
                            int damage = entry.get("damage").getAsInt();
                            int hits = entry.get("hits").getAsInt();
                            sender.sendMessage(ChatColor.YELLOW + String.valueOf(rank) + ". " + 
                                             ChatColor.WHITE + playerName + ChatColor.GRAY + " - " + 
                                             ChatColor.RED + damage + " DMG" + ChatColor.GRAY + " (" + hits + " hits)");
                        }
                    }
                } else {
                    handleResult(sender, leaderboardResult);
                }
                return true;
                
            case "status":
                JsonObject statusResult = module.handleWebhook("status", params);
                // Once success is true, all six status fields are read without checking, so a
                // successful status reply must contain every one of them.
                if (statusResult.has("success") && statusResult.get("success").getAsBoolean()) {
                    sender.sendMessage(ChatColor.GOLD + "=== InfiniteBlock Status ===");
                    sender.sendMessage(ChatColor.YELLOW + "Enabled: " + (statusResult.get("enabled").getAsBoolean() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                    sender.sendMessage(ChatColor.YELLOW + "Active Blocks: " + ChatColor.WHITE + statusResult.get("activeBlocks").getAsInt());
                    sender.sendMessage(ChatColor.YELLOW + "Players: " + ChatColor.WHITE + statusResult.get("players").getAsInt());
                    sender.sendMessage(ChatColor.YELLOW + "Teams: " + ChatColor.WHITE + statusResult.get("teams").getAsInt());
                    sender.sendMessage(ChatColor.YELLOW + "Boss Mode: " + (statusResult.get("bossMode").getAsBoolean() ? ChatColor.GREEN + "Active" : ChatColor.RED + "Inactive"));
                    sender.sendMessage(ChatColor.YELLOW + "Multi-Block Mode: " + (statusResult.get("multiBlockMode").getAsBoolean() ? ChatColor.GREEN + "Active" : ChatColor.RED + "Inactive"));
                } else {
                    handleResult(sender, statusResult);
                }
                return true;
                
            case "help":
                sendHelp(sender);
                return true;
                
            default:
                // An unknown subcommand echoes its lower-cased name and is followed by the full
                // help.
                sender.sendMessage(ChatColor.RED + "Unknown command: " + subCommand);
                sendHelp(sender);
                return true;
        }
    }
    
    private void handleResult(CommandSender sender, JsonObject result) {
        // A missing or false success flag both count as failure, and a message field replaces the
        // generic text. For example, {success:true} prints green 'Success', while {message:'No
        // game'} prints red 'No game'.
        if (result.has("success") && result.get("success").getAsBoolean()) {
            String message = result.has("message") ? result.get("message").getAsString() : "Success";
            sender.sendMessage(ChatColor.GREEN + message);
        } else {
            String message = result.has("message") ? result.get("message").getAsString() : "Error";
            sender.sendMessage(ChatColor.RED + message);
        }
    }
    
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== InfiniteBlock Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block create [health] [blockType] - Create and start game");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block stop - Stop and delete game");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block pauseresume - Pause/Resume game");
        // Help lists only the '+' and '-' forms, though 'add' and 'remove' are accepted by the
        // same branches.
        sender.sendMessage(ChatColor.YELLOW + "/inf_block + <amount> - Add health");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block - <amount> - Remove health");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block set <health> - Set health");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block changeblock <type> - Change block type");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block slow <seconds> - Slow breaking");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block fast <seconds> - Speed up breaking");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block zombie [nickname] - Spawn zombie");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block zombie_jack [nickname] - Spawn zombie with pumpkin");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block pickaxe - Get pickaxe");
        sender.sendMessage(ChatColor.GOLD + "--- Advanced Features ---");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block powerup <type> [duration] - Activate power-up");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block combo - Check your combo");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block team <action> <teamName> [player] - Team management");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block bossmode [phases] - Toggle boss mode");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block multiblock - Toggle multi-block mode");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block leaderboard [limit] - Show leaderboard");
        sender.sendMessage(ChatColor.YELLOW + "/inf_block status - Show status");
    }
    
    /**
     * This returns defaultValue for anything Integer.parseInt rejects, such as an empty string,
     * '1.5', or a value beyond int range like '99999999999', so a bad number never aborts a
     * command.
     */
    private int parseInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions exist only for the first two argument positions; from the third onward the
        // list stays empty.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // The list mirrors the switch cases except for the 'add' and 'remove' aliases.
            completions.addAll(Arrays.asList("create", "stop", "pauseresume", "+", "-", "set", "changeblock", 
                "slow", "fast", "zombie", "zombie_jack", "pickaxe", "powerup", "combo", "team", "bossmode", 
                "multiblock", "leaderboard", "status", "help"));
        } else if (args.length == 2) {
            // The first argument is lower-cased to match the switch, so typing 'ChangeBlock' still
            // gets block suggestions.
            String firstArg = args[0].toLowerCase();
            if (firstArg.equals("changeblock")) {
                completions.addAll(Arrays.asList("BEDROCK", "OBSIDIAN", "IRON_BLOCK", "GOLD_BLOCK", "DIAMOND_BLOCK", "EMERALD_BLOCK", "NETHERITE_BLOCK"));
            } else if (firstArg.equals("powerup")) {
                completions.addAll(Arrays.asList("SPEED", "DAMAGE", "REGEN", "STRENGTH", "LUCK"));
            } else if (firstArg.equals("team")) {
                completions.addAll(Arrays.asList("create", "join", "leave", "stats"));
            }
        }
        
        // Matching ignores case, because both the typed text and each suggestion are lower-cased.
        // Typing 'dia' therefore still offers 'DIAMOND_BLOCK' in its original case.
        String current = args[args.length - 1].toLowerCase();
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(current))
            .collect(Collectors.toList());
    }
}
