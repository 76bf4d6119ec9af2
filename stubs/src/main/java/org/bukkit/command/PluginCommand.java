// Stand-in for the Bukkit/Paper server API (org.bukkit.command.PluginCommand); see README.md, stubs/.
package org.bukkit.command;

/** A command a plugin owns; {@code Server.dispatchCommand} hands it to the executor. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
