// Stand-in for the Bukkit/Paper server API (org.bukkit.command.ConsoleCommandSender); see README.md, stubs/.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** The server console: logs what it is sent and keeps it in {@link #getMessages()}. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Logger.getLogger("Minecraft").info(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** Stand-in helper: everything the console was sent, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
