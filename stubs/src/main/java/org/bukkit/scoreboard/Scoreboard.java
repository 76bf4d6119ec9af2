// Stand-in for the Bukkit/Paper server API (org.bukkit.scoreboard.Scoreboard); see README.md, stubs/.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Objectives (with their scores) and teams, in memory. Collections returned are copies. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    /** Like a server, refuses a name that is already registered. */
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, name, criteria, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** The objective shown in that slot, or null. */
    public Objective getObjective(DisplaySlot slot) {
        // A null slot matches an objective shown nowhere; Bukkit rejects null with
        // IllegalArgumentException.
        for (Objective o : objectives.values()) {
            if (o.getDisplaySlot() == slot) {
                return o;
            }
        }
        return null;
    }

    /** Stand-in helper: the objective of that name, or null. */
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** Entries that have a score in any objective. */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (Objective o : objectives.values()) {
            entries.addAll(o.getScores().keySet());
        }
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) {
            o.resetScore(entry);
        }
    }

    /** Like a server, refuses a name that is already registered. */
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) {
        // A null name gives null here; Bukkit throws IllegalArgumentException.
        return teams.get(name);
    }

    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    /** Clears the slot from every objective but the given one (one objective per slot). */
    void clearSlot(DisplaySlot slot, Objective except) {
        for (Objective o : objectives.values()) {
            if (o != except && o.getDisplaySlot() == slot) {
                o.setDisplaySlotOnly(null);
            }
        }
    }
}
