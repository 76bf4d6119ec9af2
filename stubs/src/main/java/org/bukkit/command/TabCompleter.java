// Stand-in for the Bukkit/Paper server API (org.bukkit.command.TabCompleter); see README.md, stubs/.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
