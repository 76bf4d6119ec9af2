// Stand-in for the Bukkit/Paper server API (org.bukkit.command.CommandExecutor); see README.md, stubs/.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
