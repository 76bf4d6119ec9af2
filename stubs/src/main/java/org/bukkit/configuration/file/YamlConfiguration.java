// Stand-in for the Bukkit/Paper server API (org.bukkit.configuration.file.YamlConfiguration); see README.md, stubs/.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from and written to YAML (parsing and dumping by SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {

    /** Loads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    /** Replaces the contents with the YAML text (which must be a mapping, or empty). */
    public void loadFromString(String contents) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        root.clear();
        if (data instanceof Map<?, ?> map) {
            root.putAll(copySection(map));
        } else if (data != null) {
            throw new IllegalArgumentException("Top level is not a mapping");
        }
    }

    @Override
    public String saveToString() {
        if (root.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(root);
    }
}
