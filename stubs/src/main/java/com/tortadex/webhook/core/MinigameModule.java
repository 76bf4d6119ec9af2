// Stand-in for the MinecraftWebhook host plugin's module interface; see README.md, stubs/.
package com.tortadex.webhook.core;

import com.google.gson.JsonObject;
import com.tortadex.webhook.MinecraftWebhookPlugin;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A minigame module that the host loads, hands webhooks to and unloads.
 */
public interface MinigameModule {

    boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager lang);

    void onUnload();

    JsonObject handleWebhook(String action, JsonObject params);

    String getName();

    String getVersion();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
