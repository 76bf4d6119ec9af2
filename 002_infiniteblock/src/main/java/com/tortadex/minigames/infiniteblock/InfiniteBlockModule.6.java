package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class InfiniteBlockModule implements MinigameModule, Listener {

    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    private FileConfiguration config;
    private BlockData currentBlock = null;
    private final Map<Location, LocationChangePenalty> locationChangePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPenalty> playerPenalties = new ConcurrentHashMap<>();
    private final Map<Location, BlockPenalty> blockPenalties = new ConcurrentHashMap<>();
    private int currentHoldTimeRequired = 10;
    private double timeMultiplier = 1.0;
    private final Map<UUID, TimePenaltyData> activeTimePenalties = new ConcurrentHashMap<>();
    private final Map<UUID, HoldTimerPenaltyData> activeHoldTimerPenalties = new ConcurrentHashMap<>();

    private Player activePlayer;
    private Location gameCenter;
    private boolean gameActive = false;

    private long gameStartTime = 0;
    private long accumulatedTime = 0;
    private long lastTimeUpdate = 0;
    private int wins = 0;

    private BukkitTask actionBarTask;

    private org.bukkit.scoreboard.Scoreboard gameScoreboard;
    private String currentActionBarMessage = "";
    private long actionBarMessageExpiry = 0;

    private static class PlayerPenalty {
        private long expiryTime;
        private PenaltyType type;
        private double value;

        public PlayerPenalty(long duration, PenaltyType type, double value) {
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
            this.type = type;
            this.value = value;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }

        public PenaltyType getType() {
            return type;
        }

        public double getValue() {
            return value;
        }

        public long getExpiryTime() {
            return expiryTime;
        }

        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }
    }

    private static class TimePenaltyData {
        private final double multiplier;
        private final long expiryTime;

        public TimePenaltyData(double multiplier, int duration) {
            this.multiplier = multiplier;
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
        }

        public double getMultiplier() {
            return multiplier;
        }

        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

    private static class HoldTimerPenaltyData {
        private final int additionalSeconds;
        private final long expiryTime;

        public HoldTimerPenaltyData(int additionalSeconds, int duration) {
            this.additionalSeconds = additionalSeconds;
            this.expiryTime = System.currentTimeMillis() + (duration * 1000L);
        }

        public int getAdditionalSeconds() {
            return additionalSeconds;
        }

        public long getRemainingSeconds() {
            long remaining = (expiryTime - System.currentTimeMillis()) / 1000L;
            return Math.max(0, remaining);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }
    }

    private static class PenaltyDisplay {
        private final String name;
        private final long remainingSeconds;

        public PenaltyDisplay(String name, long remainingSeconds) {
            this.name = name;
            this.remainingSeconds = remainingSeconds;
        }

        public String getName() {
            return name;
        }

        public long getRemainingSeconds() {
            return remainingSeconds;
        }
    }


    private void startActionBarUpdates() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
        }
        actionBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
                    cancel();
                    return;
                }

                StringBuilder actionBar = new StringBuilder();

                if (!currentActionBarMessage.isEmpty() && System.currentTimeMillis() < actionBarMessageExpiry) {
                    actionBar.append(currentActionBarMessage);
                    actionBar.append(ChatColor.GRAY).append(" | ");
                }

                if (gameStartTime > 0 && gameActive) {
                    long currentTime = System.currentTimeMillis();

                    // Game time advances scaled by the current time multiplier
                    if (lastTimeUpdate > 0) {
                        long timePassed = currentTime - lastTimeUpdate;
                        accumulatedTime += (long)(timePassed * timeMultiplier);
                    } else {
                        lastTimeUpdate = currentTime;
                        accumulatedTime = 0;
                    }

                    lastTimeUpdate = currentTime;
                }

                if (accumulatedTime > 0) {
                    long seconds = accumulatedTime / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    String timeFormatted = String.format("%02d:%02d", minutes, seconds);

                    Map<String, String> timeReplacements = Map.of("{time}", timeFormatted);
                    actionBar.append(ChatColor.AQUA).append(languageManager.getMessage("minigames.infiniteblock.actionbar_time", timeReplacements));
                }

                BlockData blockData = currentBlock;
                if (blockData != null) {
                    if (actionBar.length() > 0) {
                        actionBar.append(ChatColor.GRAY).append(" | ");
                    }

                    if (blockData.getHealth() <= 0 && blockData.getHoldStartTime() != -1) {
                        int holdTime = blockData.getHoldTime();
                        int adjustedHoldTime = (int)(holdTime * timeMultiplier);
                        int remaining = Math.max(0, currentHoldTimeRequired - adjustedHoldTime);
                        Map<String, String> holdReplacements = Map.of("{time}", String.valueOf(remaining));
                        actionBar.append(ChatColor.RED).append(languageManager.getMessage("minigames.infiniteblock.actionbar_hold", holdReplacements));
                    } else if (blockData.getHealth() > 0) {
                        Map<String, String> healthReplacements = Map.of("{health}", String.valueOf(blockData.getHealth()));
                        actionBar.append(ChatColor.GREEN).append(languageManager.getMessage("minigames.infiniteblock.actionbar_health", healthReplacements));
                    }
                }

                if (actionBar.length() > 0) {
                    actionBar.append(ChatColor.GRAY).append(" | ");
                }

                Map<String, String> winsReplacements = Map.of("{wins}", String.valueOf(wins));
                actionBar.append(ChatColor.GOLD).append(languageManager.getMessage("minigames.infiniteblock.actionbar_wins", winsReplacements));

                if (actionBar.length() > 0) {
                    sendActionBar(activePlayer, actionBar.toString());
                }

                if (System.currentTimeMillis() >= actionBarMessageExpiry) {
                    currentActionBarMessage = "";
                }

                updatePenaltyScoreboard();
            }
        }.runTaskTimer(corePlugin, 0L, 10L);
    }

    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) return;

        try {
            player.sendActionBar(message);
        } catch (NoSuchMethodError e) {
            // Fallback for servers without the direct action bar API
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
            } catch (Exception ex) {
                corePlugin.getLogger().warning("Failed to send action bar to " + player.getName() + ": " + ex.getMessage());
            }
        } catch (Exception e) {
            corePlugin.getLogger().warning("Failed to send action bar to " + player.getName() + ": " + e.getMessage());
        }
    }

    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    private void clearAllHolograms() {
        if (currentBlock != null) {
            currentBlock.clearHologram();
        }

        if (currentBlock != null && currentBlock.getLocation() != null && currentBlock.getLocation().getWorld() != null) {
            Location blockLoc = currentBlock.getLocation();
            for (Entity entity : blockLoc.getWorld().getNearbyEntities(blockLoc, 10, 10, 10)) {
                if (entity instanceof ArmorStand stand) {
                    // Invisible marker stands are hologram lines
                    if (!stand.isVisible() && stand.isMarker()) {
                        try { stand.remove();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        if (gameCenter != null && gameCenter.getWorld() != null) {
            for (Entity entity : gameCenter.getWorld().getNearbyEntities(gameCenter, 10, 10, 10)) {
                if (entity instanceof ArmorStand stand) {
                    if (!stand.isVisible() && stand.isMarker()) {
                        try { stand.remove();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    private void updateHealthDisplay(Location location, BlockData blockData) {
        if (blockData == null || location == null) return;

        if (blockData.isDestroyed()) {
            blockData.clearHologram();
            return;
        }

        blockData.updateHologram(languageManager, config, currentHoldTimeRequired);

        updateBossBar(blockData);
    }

    private void updateScoreboard() {
    }

    private void updatePenaltyScoreboard() {
        if (gameScoreboard == null) return;

        Objective objective = gameScoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return;

        for (int score = 1; score <= 11; score++) {
            clearScoreboardLine(gameScoreboard, score);
        }

        List<String> penaltyLines = buildPenaltyDisplayLines();
        if (penaltyLines.isEmpty()) {
            return;
        }

        int score = 11;
        final int minScore = 2;
        for (int i = 0; i < penaltyLines.size(); i++) {
            if (score < minScore) {
                // Out of lines: summarize the rest on the lowest line
                int remaining = penaltyLines.size() - i;
                if (remaining > 0) {
                    String moreText = languageManager.getMessage("minigames.infiniteblock.penalties_more",
                            Map.of("{count}", String.valueOf(remaining)));
                    addScoreboardLine(gameScoreboard, objective, ChatColor.DARK_RED + moreText, minScore);
                }
                break;
            }
            addScoreboardLine(gameScoreboard, objective, penaltyLines.get(i), score--);
        }
    }

    private List<String> buildPenaltyDisplayLines() {
        List<PenaltyDisplay> activePenalties = collectActivePenaltyDisplays();

        if (activePenalties.isEmpty()) {
            return Collections.emptyList();
        }

        activePenalties.sort(Comparator.comparingLong(PenaltyDisplay::getRemainingSeconds).reversed());

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.AQUA + languageManager.getMessage("minigames.infiniteblock.penalties_title"));

        for (PenaltyDisplay display : activePenalties) {
            Map<String, String> replacements = Map.of(
                    "{name}", display.getName(),
                    "{time}", formatSeconds(display.getRemainingSeconds())
            );
            String line = languageManager.getMessage("minigames.infiniteblock.penalties_line", replacements);
            lines.add(ChatColor.RED + line);
        }

        return lines;
    }

    private List<PenaltyDisplay> collectActivePenaltyDisplays() {
        activeTimePenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());
        activeHoldTimerPenalties.entrySet().removeIf(entry -> entry.getValue().isExpired());

        // Penalties with the same display name keep only their longest remaining time
        Map<String, Long> aggregated = new LinkedHashMap<>();

        Iterator<Map.Entry<Location, LocationChangePenalty>> locationIterator = locationChangePenalties.entrySet().iterator();
        while (locationIterator.hasNext()) {
            LocationChangePenalty penalty = locationIterator.next().getValue();
            long remaining = penalty.getRemainingSeconds();
            if (penalty.isExpired() || remaining <= 0) {
                locationIterator.remove();
                continue;
            }
            addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_location_change"), remaining);
        }

        for (PlayerPenalty penalty : playerPenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining <= 0) {
                continue;
            }
            String key = switch (penalty.getType()) {
                case BLINDNESS -> "minigames.infiniteblock.penalty_name_blindness";
                case SLOW_BREAKING -> "minigames.infiniteblock.penalty_name_slow_breaking";
                case KNOCKBACK -> "minigames.infiniteblock.penalty_name_knockback";
            };
            addPenaltyDisplay(aggregated, languageManager.getMessage(key), remaining);
        }

        Iterator<Map.Entry<Location, BlockPenalty>> blockIterator = blockPenalties.entrySet().iterator();
        while (blockIterator.hasNext()) {
            BlockPenalty penalty = blockIterator.next().getValue();
            long remaining = penalty.getRemainingSeconds();
            if (penalty.isExpired() || remaining <= 0) {
                blockIterator.remove();
                continue;
            }
            if (penalty.hasShield()) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_health_shield"), remaining);
            }
            if (penalty.getRegenAmount() > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_health_regen"), remaining);
            }
        }

        for (TimePenaltyData penalty : activeTimePenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_time"), remaining);
            }
        }

        for (HoldTimerPenaltyData penalty : activeHoldTimerPenalties.values()) {
            long remaining = penalty.getRemainingSeconds();
            if (remaining > 0) {
                addPenaltyDisplay(aggregated, languageManager.getMessage("minigames.infiniteblock.penalty_name_hold_timer"), remaining);
            }
        }

        List<PenaltyDisplay> result = new ArrayList<>();
        for (Map.Entry<String, Long> entry : aggregated.entrySet()) {
            result.add(new PenaltyDisplay(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    private void addPenaltyDisplay(Map<String, Long> aggregated, String name, long remaining) {
        aggregated.merge(name, remaining, Math::max);
    }

    private String formatSeconds(long seconds) {
        if (seconds >= 60) {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            return String.format("%dm %02ds", minutes, secs);
        }
        return seconds + "s";
    }

    private void addScoreboardLine(Scoreboard scoreboard, Objective objective, String text, int score) {
        if (text == null || text.isEmpty()) {
            text = " ";
        }

        String entry = getEntryForScore(score);
        Team team = scoreboard.getTeam("line_" + score);
        if (team == null) {
            team = scoreboard.registerNewTeam("line_" + score);
        }
        if (!team.hasEntry(entry)) {
            team.addEntry(entry);
        }

        // Split long text across team prefix and suffix, carrying the last color code over
        if (text.length() <= 16) {
            team.setPrefix(text);
            team.setSuffix("");
        } else {
            String prefix = text.substring(0, 16);
            team.setPrefix(prefix);
            String suffix = text.substring(16);
            if (suffix.length() > 16) {
                suffix = suffix.substring(0, 16);
            }
            String lastColor = "";
            int lastColorIndex = prefix.lastIndexOf('\u00A7');
            if (lastColorIndex >= 0 && lastColorIndex < prefix.length() - 1) {
                lastColor = prefix.substring(lastColorIndex, Math.min(lastColorIndex + 2, prefix.length()));
            }
            team.setSuffix(lastColor + suffix);
        }

        objective.getScore(entry).setScore(score);
    }

    private void clearScoreboardLine(Scoreboard scoreboard, int score) {
        if (scoreboard == null) return;

        Team team = scoreboard.getTeam("line_" + score);
        if (team != null) {
            Set<String> entries = new HashSet<>(team.getEntries());
            for (String entry : entries) {
                scoreboard.resetScores(entry);
                team.removeEntry(entry);
            }
            team.unregister();
        } else {
            String entry = getScoreboardEntry(scoreboard, score);
            if (entry != null) {
                scoreboard.resetScores(entry);
            }
        }
    }

    private String getEntryForScore(int score) {
        ChatColor[] colors = ChatColor.values();
        int colorIndex = score % colors.length;
        return colors[colorIndex].toString() + ChatColor.RESET;
    }

    private String getScoreboardEntry(Scoreboard scoreboard, int score) {
        for (Team team : scoreboard.getTeams()) {
            if (team.getName().equals("line_" + score)) {
                for (String entry : team.getEntries()) {
                    if (scoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(entry).getScore() == score) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    private Particle getHitParticle() {
        return getAvailableParticle("VILLAGER_HAPPY", Particle.CRIT);
    }

    private Particle getAvailableParticle(String particleName, Particle fallback) {
        try {
            return Particle.valueOf(particleName);
        } catch (IllegalArgumentException | NoSuchFieldError e) {
            return fallback;
        }
    }

    private void spawnParticles(Location location, Particle particle, int count) {
        if (particle == null) {
            particle = Particle.CRIT;
        }

        try {
            Location particleLoc = location.clone().add(0.5, 1, 0.5);
            location.getWorld().spawnParticle(particle, particleLoc, count, 0.5, 0.5, 0.5, 0.1);
        } catch (Exception e) {
            Location particleLoc = location.clone().add(0.5, 1, 0.5);
            location.getWorld().spawnParticle(Particle.CRIT, particleLoc, count, 0.5, 0.5, 0.5, 0.1);
        }
    }

    private void playEffect(Location location, Effect effect) {
        location.getWorld().playEffect(location, effect, 0);
    }

    private void playSound(Location location, Sound sound, float volume, float pitch) {
        location.getWorld().playSound(location, sound, volume, pitch);
    }

    private void broadcastMessage(String message) {
        for (Player player : corePlugin.getServer().getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    private void broadcastPenaltyMessage(String translationKey, Map<String, String> replacements) {
        String base = languageManager.getMessage(translationKey, replacements);
        broadcastMessage(ChatColor.DARK_RED + "⚠ " + ChatColor.YELLOW + base);
    }

}
