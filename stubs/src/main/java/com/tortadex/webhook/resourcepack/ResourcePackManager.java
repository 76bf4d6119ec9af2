// Stand-in for the MinecraftWebhook host plugin's resource pack manager; see README.md, stubs/.
package com.tortadex.webhook.resourcepack;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import java.io.File;

/**
 * The resource pack from the host's settings (resourcepack.*), and its glyphs: the mapping file
 * resourcepack_mapping.yml in the data folder holds "logo" and "gifts.&lt;gift id&gt;".
 */
public class ResourcePackManager {

    private final File dataFolder;
    private final FileConfiguration settings;
    private FileConfiguration mapping = new YamlConfiguration();

    public ResourcePackManager(File dataFolder, FileConfiguration settings) {
        this.dataFolder = dataFolder;
        this.settings = settings;
    }

    public void loadMapping() {
        mapping = YamlConfiguration.loadConfiguration(new File(dataFolder, "resourcepack_mapping.yml"));
    }

    /** The glyph of the gift, or null where the mapping has none. */
    public Character getUnicodeForGift(int giftId) {
        String glyph = mapping.getString("gifts." + giftId, "");
        return glyph.isEmpty() ? null : glyph.charAt(0);
    }

    public char getLogoUnicode() {
        return mapping.getString("logo", "?").charAt(0);
    }

    public File getResourcePackFile() {
        return new File(dataFolder, settings.getString("resourcepack.file", "resourcepack.zip"));
    }

    public String getResourcePackUrl() {
        return settings.getString("resourcepack.url", "");
    }

    public String getResourcePackServerUrl() {
        return settings.getString("resourcepack.server_url", "");
    }

    public void sendResourcePack(Player player, String url) {
        player.setResourcePack(url);
    }
}
