// Stand-in for the MinecraftWebhook host plugin's language manager; see README.md, stubs/.
package com.tortadex.webhook.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts by language code and full key (minigames.&lt;module&gt;.&lt;key&gt;), with placeholders.
 */
public class LanguageManager {

    private static final String FALLBACK = "EN";

    private final String language;
    private final Map<String, Map<String, String>> texts = new HashMap<>();

    public LanguageManager(String language) {
        this.language = language.toUpperCase();
        put(FALLBACK, "core.records.new_record", "New record: {time} by {player}!");
    }

    public void addMinigameTranslations(String minigame, Map<String, Map<String, String>> translations) {
        String prefix = "minigames." + minigame.toLowerCase() + ".";
        translations.forEach((lang, entries) -> entries.forEach((key, text) -> put(lang, prefix + key, text)));
    }

    public String getMessage(String key) {
        return getMessage(key, Map.of());
    }

    /**
     * The text in the configured language, else in EN, else the key itself. A replacement key
     * written %x% or {x} replaces that token; a bare key x replaces both %x% and {x}.
     */
    public String getMessage(String key, Map<String, String> replacements) {
        String text = texts.getOrDefault(language, Map.of()).get(key);
        if (text == null) {
            text = texts.getOrDefault(FALLBACK, Map.of()).getOrDefault(key, key);
        }
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String token = entry.getKey();
            String value = String.valueOf(entry.getValue());
            if (token.startsWith("%") || token.startsWith("{")) {
                text = text.replace(token, value);
            } else {
                text = text.replace("%" + token + "%", value).replace("{" + token + "}", value);
            }
        }
        return text;
    }

    private void put(String lang, String key, String text) {
        texts.computeIfAbsent(lang.toUpperCase(), l -> new HashMap<>()).put(key, text);
    }
}
