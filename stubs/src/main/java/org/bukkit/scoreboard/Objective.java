// Stand-in for the Bukkit/Paper server API (org.bukkit.scoreboard.Objective); see README.md, stubs/.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final String criteria;
    private String displayName;
    private DisplaySlot displaySlot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, String criteria, String displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    /** Shows this objective in the slot; another objective of the scoreboard in that slot leaves it. */
    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) {
            scoreboard.clearSlot(slot, this);
        }
        this.displaySlot = slot;
    }

    void setDisplaySlotOnly(DisplaySlot slot) {
        this.displaySlot = slot;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /** Stand-in helper: the entries with a set score and their scores, in the order first set. */
    public Map<String, Integer> getScores() {
        return new LinkedHashMap<>(scores);
    }

    Integer scoreOf(String entry) {
        return scores.get(entry);
    }

    void putScore(String entry, int score) {
        scores.put(entry, score);
    }

    void resetScore(String entry) {
        scores.remove(entry);
    }
}
