// Stand-in for the MinecraftWebhook host plugin's module manager; see README.md, stubs/.
package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Loads the minigame modules, each with its config file minigames/&lt;name&gt;.yml in the data folder.
 */
public class ModuleManager {

    private final MinecraftWebhookPlugin plugin;
    private final List<MinigameModule> modules = new ArrayList<>();

    public ModuleManager(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates the module by class name (through the thread's context class loader) and loads it.
     *
     * @return the loaded module, or null if it could not be created or its onLoad failed
     */
    public MinigameModule loadModule(String className) {
        try {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            MinigameModule module = (MinigameModule) type.getDeclaredConstructor().newInstance();
            if (!module.onLoad(plugin, YamlConfiguration.loadConfiguration(getConfigFile(module.getName())),
                    plugin.getLanguageManager())) {
                plugin.getLogger().warning("Module " + module.getName() + " failed to load");
                return null;
            }
            modules.add(module);
            plugin.getLogger().info("Module " + module.getName() + " v" + module.getVersion() + " loaded");
            return module;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Module " + className + " could not be loaded", e);
            return null;
        }
    }

    /** The loaded module with this name, in any case, or null. */
    public MinigameModule getModule(String name) {
        for (MinigameModule module : modules) {
            if (module.getName().equalsIgnoreCase(name)) {
                return module;
            }
        }
        return null;
    }

    public void unloadAll() {
        for (MinigameModule module : modules) {
            module.onUnload();
        }
        modules.clear();
    }

    /** Writes the defaults that minigames/&lt;name&gt;.yml lacks and saves it. */
    public void addModuleConfigDefaults(String moduleName, Map<String, Object> defaults) {
        File file = getConfigFile(moduleName);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (!config.contains(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
            }
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + file + ": " + e.getMessage());
        }
    }

    private File getConfigFile(String moduleName) {
        return new File(plugin.getDataFolder(), "minigames/" + moduleName.toLowerCase() + ".yml");
    }
}
