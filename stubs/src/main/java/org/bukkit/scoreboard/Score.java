// Stand-in for the Bukkit/Paper server API (org.bukkit.scoreboard.Score); see README.md, stubs/.
package org.bukkit.scoreboard;

/** One entry's score in one objective (a view: reads and writes go to the objective). */
public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public Objective getObjective() {
        return objective;
    }

    /** The score, 0 if not set. */
    public int getScore() {
        Integer score = objective.scoreOf(entry);
        return score == null ? 0 : score;
    }

    public void setScore(int score) {
        objective.putScore(entry, score);
    }
}
