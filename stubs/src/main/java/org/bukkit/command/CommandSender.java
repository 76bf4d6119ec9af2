// Stand-in for the Bukkit/Paper server API (org.bukkit.command.CommandSender); see README.md, stubs/.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
