/*
 * Enumerates the fixed set of lifecycle states a game can occupy.
 */
package com.tortadex.minigames.skyrunner.game;

public enum GameState {
    NONE,
    CREATED,
    ACTIVE,
    PAUSED,
    TIMER_RUNNING,
    WIN_TRANSITION,
    STOPPING
}
