package com.tortadex.minigames.infiniteblock;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.ScoreboardHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class InfiniteBlockModule implements MinigameModule, Listener {
    
    private MinecraftWebhookPlugin corePlugin;
    private LanguageManager languageManager;
    private FileConfiguration config;
    
    // Estado do jogo
    private BlockData currentBlock;
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    private final Map<String, Integer> votes = new ConcurrentHashMap<>();
    
    // Modos especiais
    private BossModeData bossModeData;
    private boolean multiBlockMode = false;
    
    // Recursos alternativos
    private final Map<UUID, ComboData> comboData = new ConcurrentHashMap<>();
    private final List<LeaderboardEntry> leaderboard = new ArrayList<>();
    
    // Tasks
    private BukkitTask bossPhaseTask;
    
    // Configurações padrão
    private int defaultHealth = 200;
    private Material defaultBlockType = Material.STONE;
    private Player activePlayer;
    private Location gameCenter;
    
    private boolean gameActive = false;
    private long gameStartTime = 0;
    private long accumulatedTime = 0;
    private long lastTimeUpdate = 0;
    private int wins = 0;
    private BossBar healthBossBar;
    private org.bukkit.scoreboard.Scoreboard gameScoreboard;
    private org.bukkit.scoreboard.Objective logoObjective;
    private com.tortadex.webhook.resourcepack.ResourcePackManager resourcePackManager;
    
    // Classe para estatísticas dos jogadores
    private static class PlayerStats {
        private String playerName;
        private int totalDamage = 0;
        private int hits = 0;
        
        public PlayerStats(String playerName) {
            this.playerName = playerName;
        }
        
        public void addDamage(int damage) {
            this.totalDamage += damage;
        }
        
        public void addHits(int hits) {
            this.hits += hits;
        }
        
        public String getPlayerName() { return playerName; }
        public int getTotalDamage() { return totalDamage; }
        public int getHits() { return hits; }
    }
    
    // Classe para entrada do leaderboard
    private static class LeaderboardEntry {
        private String playerName;
        private int totalDamage;
        private int hits;
        
        public LeaderboardEntry(String playerName, int totalDamage, int hits) {
            this.playerName = playerName;
            this.totalDamage = totalDamage;
            this.hits = hits;
        }
        
        public String getPlayerName() { return playerName; }
        public int getTotalDamage() { return totalDamage; }
        public int getHits() { return hits; }
    }
    
    private void triggerBossPhase(Location location, int phase) {
        int mobsPerPhase = config.getInt("settings.boss_mode.mobs_per_phase", 2);
        // Spawn mobs
        for (int i = 0; i < phase * mobsPerPhase; i++) {
            Location spawnLoc = location.clone().add(Math.random() * 10 - 5, 0, Math.random() * 10 - 5);
            location.getWorld().spawnEntity(spawnLoc, org.bukkit.entity.EntityType.ZOMBIE);
        }
        
        // Explosão visual
        location.getWorld().createExplosion(location, 0, false);
        
        Map<String, String> replacements = java.util.Map.of("phase", String.valueOf(phase + 1));
        String message = languageManager.getMessage("minigames.infiniteblock.boss_phase", replacements);
        broadcastMessage(ChatColor.RED + "🔥 " + message);
    }
    
    private void stopBossMode() {
        if (bossPhaseTask != null) {
            bossPhaseTask.cancel();
            bossPhaseTask = null;
        }
        bossModeData = null;
    }
    
    private JsonObject toggleMultiBlock(JsonObject params) {
        multiBlockMode = !multiBlockMode;
        
        if (multiBlockMode) {
            // Criar padrão de blocos
            Location center = getTargetBlock(params);
            if (center == null) {
                return createErrorResponse("No block found to use as center");
            }
            
            createBlockPattern(center, config.getInt("settings.multi_block.default_pattern_size", 3));
            
            return createSuccessResponse("Multi-block mode activated");
        } else {
            return createSuccessResponse("Multi-block mode deactivated");
        }
    }
    
    private void createBlockPattern(Location center, int size) {
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                if (x == 0 && z == 0) continue; // Pular centro
                
                Location loc = center.clone().add(x, 0, z);
            }
        }
    }
    
    private JsonObject getLeaderboard(JsonObject params) {
        updateLeaderboard();
        
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        JsonArray entries = new JsonArray();
        
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 10;
        for (int i = 0; i < Math.min(limit, leaderboard.size()); i++) {
            LeaderboardEntry entry = leaderboard.get(i);
            JsonObject entryObj = new JsonObject();
            entryObj.addProperty("rank", i + 1);
            entryObj.addProperty("player", entry.getPlayerName());
            entryObj.addProperty("damage", entry.getTotalDamage());
            entryObj.addProperty("hits", entry.getHits());
            entries.add(entryObj);
        }
        
        result.add("leaderboard", entries);
        return result;
    }
    
    private void updateLeaderboard() {
        leaderboard.clear();
        
        for (PlayerStats stats : playerStats.values()) {
            leaderboard.add(new LeaderboardEntry(
                stats.getPlayerName(),
                stats.getTotalDamage(),
                stats.getHits()
            ));
        }
        
        // Ordenar por dano total
        leaderboard.sort((a, b) -> Integer.compare(b.getTotalDamage(), a.getTotalDamage()));
    }
    
    // Votação
    private JsonObject handleVote(JsonObject params) {
        if (!params.has("option") || !params.has("viewer")) {
            return createErrorResponse("Missing option or viewer parameter");
        }
        
        String option = params.get("option").getAsString();
        String viewer = params.get("viewer").getAsString();
        
        // Registrar voto
        votes.put(option, votes.getOrDefault(option, 0) + 1);
        
        // Verificar se alguma opção atingiu o threshold
        int threshold = config.getInt("settings.voting.vote_threshold", 10);
        if (votes.getOrDefault(option, 0) >= threshold) {
            executeVoteOption(option);
            votes.clear();
            
            Map<String, String> replacements = java.util.Map.of("option", option);
            String message = languageManager.getMessage("minigames.infiniteblock.vote_executed", replacements);
            broadcastMessage(message);
            return createSuccessResponse("Vote option " + option + " executed!");
        }
        
        return createSuccessResponse("Vote registered. Current votes for " + option + ": " + 
            votes.getOrDefault(option, 0));
    }
    
    private void executeVoteOption(String option) {
        switch (option.toLowerCase()) {
            case "speed":
                // Dar velocidade aos jogadores
                for (Player player : corePlugin.getServer().getOnlinePlayers()) {
                    player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.SPEED, 300, 1));
                }
                break;
            case "slow":
                // Aplicar efeito de lentidão
                JsonObject params = new JsonObject();
                params.addProperty("amount", 5);
                slowBreaking(params);
                break;
            case "boss":
                // Ativar modo chefe
                JsonObject bossParams = new JsonObject();
                toggleBossMode(bossParams);
                break;
        }
    }
    
    private Location getTargetBlock(JsonObject params) {
        if (params.has("position")) {
            Location loc = parseLocation(params);
            return loc != null ? normalizeLocation(loc) : null;
        }
        
        if (params.has("player")) {
            String playerName = params.get("player").getAsString();
            Player player = corePlugin.getServer().getPlayer(playerName);
            if (player != null) {
                return findNearestBlock(player.getLocation());
            }
        }
        
        // Usar bloco atual se disponível
        return currentBlock != null ? normalizeLocation(currentBlock.getLocation()) : null;
    }
    
    private Location normalizeLocation(Location loc) {
        return new Location(loc.getWorld(), 
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
    
    private String getLocationKey(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + 
               loc.getBlockY() + "," + loc.getBlockZ();
    }
    
    private Location findNearestBlock(Location center) {
        // Para InfiniteBlock, usar o bloco atual
        if (currentBlock != null) {
            Location blockLoc = currentBlock.getLocation();
            if (blockLoc.getWorld() == center.getWorld()) {
                return blockLoc;
            }
        }
        return null;
    }
    
    private Location parseLocation(JsonObject params) {
        if (!params.has("position")) return null;
        
        if (params.get("position").isJsonObject()) {
            JsonObject pos = params.getAsJsonObject("position");
            World world = corePlugin.getServer().getWorld(
                pos.has("world") ? pos.get("world").getAsString() : "world");
            if (world == null) return null;
            
            double x = pos.get("x").getAsDouble();
            double y = pos.has("y") ? pos.get("y").getAsDouble() : 64;
            double z = pos.get("z").getAsDouble();
            
            return new Location(world, x, y, z);
        }
        
        if (params.get("position").isJsonPrimitive()) {
            String posStr = params.get("position").getAsString();
            String[] parts = posStr.split(",");
            if (parts.length < 3) return null;
            
            World world = corePlugin.getServer().getWorld(parts[0]);
            if (world == null) return null;
            
            double x = Double.parseDouble(parts[1]);
            double y = parts.length > 3 ? Double.parseDouble(parts[3]) : 64;
            double z = Double.parseDouble(parts[2]);
            
            return new Location(world, x, y, z);
        }
        
        return null;
    }
    
    private String locationToString(Location loc) {
        return loc.getWorld().getName() + "," + 
               loc.getBlockX() + "," + 
               loc.getBlockY() + "," + 
               loc.getBlockZ();
    }
    
    private void checkBlockDestroyed(Location location, BlockData blockData) {
        if (blockData.getHealth() <= 0) {
            // Verificar se o timer não foi iniciado ainda
            if (blockData.getHoldStartTime() == -1) {
                blockData.startHoldTimer();
            }
        } else {
            blockData.resetHoldTimer();
        }
    }
    
    private void onBlockDestroyed(Location location, BlockData blockData) {
        corePlugin.getLogger().info("[InfiniteBlock] onBlockDestroyed called for block at " + location);
        
        // Calcular tempo de jogo antes de resetar
        long gameTimeSeconds = 0;
        if (gameStartTime > 0) {
            gameTimeSeconds = (System.currentTimeMillis() - gameStartTime) / 1000;
        }
        
        // Verificar e salvar recorde se o jogador está online
        boolean isNewRecord = false;
        if (activePlayer != null && activePlayer.isOnline() && gameTimeSeconds > 0) {
            isNewRecord = corePlugin.getRecordManager().checkAndSaveRecord(
                getName(), 
                activePlayer.getName(), 
                gameTimeSeconds
            );
        }
        
        wins++;
        
        // Efeitos visuais
        location.getWorld().createExplosion(location, 0, false);
        spawnParticles(location, getAvailableParticle("TOTEM", Particle.HEART), 100);
        playSound(location, Sound.ENTITY_WITHER_DEATH, 1.0f, 1.0f);
        
        // Mostrar título para o jogador
        if (activePlayer != null && activePlayer.isOnline()) {
            String title = ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.win_title");
            String subtitle = languageManager.getMessage("minigames.infiniteblock.win_subtitle");
            
            // Se foi um novo recorde, mostrar mensagem especial
            if (isNewRecord) {
                String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
                Map<String, String> replacements = Map.of("{time}", timeFormatted, "{player}", activePlayer.getName());
                String recordMsg = languageManager.getMessage("core.records.new_record", replacements);
                subtitle = ChatColor.GOLD + recordMsg;
            }
            
            sendTitle(activePlayer, title, subtitle, 0, 40, 10);
            
            // Mostrar actionbar com vitórias
            Map<String, String> winReplacements = Map.of("{wins}", String.valueOf(wins));
            String winMsg = ChatColor.GOLD + languageManager.getMessage("minigames.infiniteblock.win_actionbar", winReplacements);
            if (isNewRecord) {
                winMsg += " " + ChatColor.YELLOW + languageManager.getMessage("minigames.infiniteblock.new_record");
            }
            sendActionBar(activePlayer, winMsg);
        }
        
        // Broadcast
        String message = languageManager.getMessage("minigames.infiniteblock.block_destroyed");
        String broadcastMsg = ChatColor.GREEN + "🎉 " + message;
        if (isNewRecord && activePlayer != null) {
            String timeFormatted = corePlugin.getRecordManager().formatTimePublic(gameTimeSeconds);
            Map<String, String> replacements = Map.of("{time}", timeFormatted, "{player}", activePlayer.getName());
            String recordMsg = languageManager.getMessage("core.records.new_record", replacements);
            broadcastMsg += " " + ChatColor.GOLD + recordMsg;
        }
        broadcastMessage(broadcastMsg);
        
        // Atualizar scoreboard
        if (activePlayer != null && activePlayer.isOnline() && gameScoreboard != null) {
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                scoreboardHelper.updateScoreboardRecord(gameScoreboard, getName());
            }
        }
        
        // Destruir bloco atual
        if (currentBlock != null) {
            currentBlock.setDestroyed(true); // Marcar como destruído
            currentBlock.resetHoldTimer(); // Garantir que o timer está resetado
            currentBlock.clearHologram();
            
            Location loc = currentBlock.getLocation();
            if (loc != null && loc.getWorld() != null) {
                loc.getBlock().setType(Material.AIR);
            }
        }
        
        // Reiniciar o timer imediatamente
        gameStartTime = System.currentTimeMillis();
        accumulatedTime = 0;
        lastTimeUpdate = System.currentTimeMillis();
        
        // Aguardar 2 segundos (40 ticks) antes de criar um novo bloco
        // Não fazer reset completo do jogo, apenas criar um novo bloco
        currentBlock = null; // Resetar para evitar processamento durante o delay
        
        // Limpar hologramas existentes
        clearAllHolograms();
        
        // Criar novo bloco após o delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Verificar condições mínimas
                if (!gameActive || activePlayer == null || !activePlayer.isOnline()) {
                    corePlugin.getLogger().warning("[InfiniteBlock] Cannot create new block - gameActive: " + 
                        gameActive + ", player: " + (activePlayer != null ? activePlayer.getName() : "null"));
                    return;
                }
                
                // Limpar qualquer hologram residual
                clearAllHolograms();
                
                // Limpar qualquer currentBlock residual (segurança)
                if (currentBlock != null) {
                    currentBlock.clearHologram();
                    currentBlock = null;
                }
                
                // Limpar estados para novo bloco
                playerStats.clear();
                comboData.clear();
                
                // Criar novo bloco
                Location blockLocation = new Location(
                    gameCenter.getWorld(),
                    gameCenter.getBlockX(),
                    gameCenter.getBlockY() + 1,
                    gameCenter.getBlockZ()
                );
                
                // Garantir que o local está vazio
                blockLocation.getBlock().setType(Material.AIR);
                
                // Criar novos dados de bloco
                int health = defaultHealth;
                Material blockType = defaultBlockType;
                BlockData newBlockData = new BlockData(blockLocation, health, blockType, System.currentTimeMillis());
                
                // Garantir que o timer não está iniciado
                newBlockData.resetHoldTimer();
                newBlockData.setDestroyed(false);
                
                // Verificar duas vezes que o timer está resetado
                if (newBlockData.getHoldStartTime() != -1) {
                    corePlugin.getLogger().severe("[InfiniteBlock] ERROR: Timer not reset! Forcing reset...");
                    newBlockData.resetHoldTimer();
                }
                
                currentBlock = newBlockData;
                
                // Colocar o bloco
                Block block = blockLocation.getBlock();
                block.setType(blockType, false);
                
                // Atualizar displays
                updateHealthDisplay(blockLocation, newBlockData);
                updateBossBar(newBlockData);
                
                corePlugin.getLogger().info("[InfiniteBlock] New block created at " + blockLocation + 
                    " with health " + health + ", timer=" + newBlockData.getHoldStartTime());
            }
        }.runTaskLater(corePlugin, 40L); // 2 segundos = 40 ticks
    }
    
    private void createScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        try {
            ScoreboardHelper scoreboardHelper = corePlugin.getScoreboardHelper();
            if (scoreboardHelper != null) {
                // Usar o ScoreboardHelper para criar scoreboard com recorde
                gameScoreboard = scoreboardHelper.createScoreboardWithRecord(player, getName());
                
                // Obter o objective do logo (sidebar)
                if (gameScoreboard != null) {
                    logoObjective = gameScoreboard.getObjective(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                }
            } else {
                // Fallback: criar scoreboard simples se helper não estiver disponível
                org.bukkit.scoreboard.ScoreboardManager manager = Bukkit.getScoreboardManager();
                if (manager == null) return;
                
                gameScoreboard = manager.getNewScoreboard();
                
                // Obter resource pack manager se ainda não foi obtido
                if (resourcePackManager == null) {
                    resourcePackManager = corePlugin.getResourcePackManager();
                }
                
                // Criar objetivo para logo
                char logoUnicode = resourcePackManager != null ? resourcePackManager.getLogoUnicode() : '?';
                String logoChar = String.valueOf(logoUnicode);
                logoObjective = gameScoreboard.registerNewObjective("infiniteblock_logo", "dummy", logoChar);
                logoObjective.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                logoObjective.setDisplayName(logoChar);
                
                player.setScoreboard(gameScoreboard);
            }
        } catch (Exception e) {
            corePlugin.getLogger().warning("Failed to create scoreboard: " + e.getMessage());
        }
        
        updatePenaltyScoreboard();
    }
    
    private void removeScoreboard(Player player) {
        if (player == null || !player.isOnline()) return;
        
        try {
            org.bukkit.scoreboard.ScoreboardManager manager = org.bukkit.Bukkit.getScoreboardManager();
            if (manager != null) {
                // Restaurar scoreboard padrão
                player.setScoreboard(manager.getNewScoreboard());
            }
        } catch (Exception e) {
            // Ignorar
        }
    }
    
    private void createBossBar() {
        if (healthBossBar != null) {
            healthBossBar.removeAll();
        }
        
        Map<String, String> replacements = Map.of("{health}", "0", "{maxHealth}", "0");
        String title = ChatColor.RED + languageManager.getMessage("minigames.infiniteblock.bossbar_health", replacements);
        
        healthBossBar = Bukkit.createBossBar(title, BarColor.RED, BarStyle.SOLID);
        
        // Adicionar apenas o jogador ativo
        if (activePlayer != null && activePlayer.isOnline()) {
            healthBossBar.addPlayer(activePlayer);
        }
    }
    
    private void updateBossBar(BlockData blockData) {
        if (healthBossBar == null || blockData == null) return;
        
        int health = blockData.getHealth();
        int maxHealth = blockData.getMaxHealth();
        double progress = maxHealth > 0 ? (double) health / maxHealth : 0;
        
        healthBossBar.setProgress(Math.max(0, Math.min(1, progress)));
        
        // Atualizar cor baseado na vida
        if (progress > 0.6) {
            healthBossBar.setColor(BarColor.GREEN);
        } else if (progress > 0.3) {
            healthBossBar.setColor(BarColor.YELLOW);
        } else {
            healthBossBar.setColor(BarColor.RED);
        }
        
        Map<String, String> replacements = Map.of(
            "{health}", String.valueOf(health),
            "{maxHealth}", String.valueOf(maxHealth)
        );
        String title = ChatColor.RED + languageManager.getMessage("minigames.infiniteblock.bossbar_health", replacements);
        healthBossBar.setTitle(title);
    }
    
    private void removeBossBar() {
        if (healthBossBar != null) {
            healthBossBar.removeAll();
            healthBossBar = null;
        }
    }
}
