// Stand-in for the Bukkit/Paper server API (org.bukkit.World); see README.md, stubs/.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * An in-memory world, one object per name (made by {@link Server#createWorld}). A block never set is
 * STONE below {@link #GROUND_Y} and AIR from there up. Sounds, particles and effects do nothing.
 */
public class World {
    /** Untouched ground is solid for y &lt; GROUND_Y, so its highest block is at GROUND_Y - 1. */
    public static final int GROUND_Y = 64;
    private static final int MIN_Y = -64;

    private final Server server;
    private final String name;
    /** Blocks that differ from the default, per column (x, z), by y. */
    private final Map<Long, TreeMap<Integer, Material>> columns = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private long time;
    private boolean storm;
    private boolean thundering;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // --- game rules and weather ---

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        return value != null ? (T) value : rule.getDefaultValue();
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    // --- blocks ---

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        TreeMap<Integer, Material> column = columns.get(columnKey(x, z));
        Material type = column == null ? null : column.get(y);
        return type != null ? type : defaultType(y);
    }

    public void setType(int x, int y, int z, Material type) {
        Objects.requireNonNull(type, "type");
        long key = columnKey(x, z);
        if (type == defaultType(y)) {
            TreeMap<Integer, Material> column = columns.get(key);
            if (column != null) {
                column.remove(y);
                if (column.isEmpty()) {
                    columns.remove(key);
                }
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(y, type);
        }
    }

    /** The y of the highest block that is not air in column (x, z). */
    public int getHighestBlockYAt(int x, int z) {
        TreeMap<Integer, Material> column = columns.get(columnKey(x, z));
        if (column != null) {
            for (Map.Entry<Integer, Material> e : column.descendingMap().entrySet()) {
                if (e.getKey() < GROUND_Y) {
                    break;
                }
                if (!isAir(e.getValue())) {
                    return e.getKey();
                }
            }
        }
        for (int y = GROUND_Y - 1; y > MIN_Y; y--) {
            if (!isAir(getType(x, y, z))) {
                return y;
            }
        }
        return MIN_Y;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    // --- entities ---

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case ZOMBIE -> new Zombie();
            case CREEPER -> new Creeper();
            case ARMOR_STAND -> new ArmorStand();
            // Any type other than these three becomes a plain Mob, whatever kind of entity a
            // server would make for it.
            default -> new Mob(type);
        };
        return addEntity(entity, location);
    }

    /** Makes an entity of the given class (it needs a public no-argument constructor). */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getName(), e);
        }
        return addEntity(entity, location);
    }

    private <T extends Entity> T addEntity(T entity, Location location) {
        entity.teleport(new Location(this, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch()));
        entities.add(entity);
        return entity;
    }

    /** Stand-in helper: every valid entity in this world, online players included. */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        List<Entity> result = new ArrayList<>();
        for (Entity e : entities) {
            if (e.getWorld() == this) {
                result.add(e);
            }
        }
        result.addAll(getPlayers());
        return result;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                result.add(p);
            }
        }
        return result;
    }

    /** Entities inside the box of half-sizes dx, dy, dz around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : getEntities()) {
            // Only each entity's position is tested against the box, where a server tests the
            // entity's hitbox, so an entity overlapping the edge can be missed.
            if (inBox(e.getLocation(), location, dx, dy, dz)) {
                result.add(e);
            }
        }
        return result;
    }

    /** Paper: players inside the box of half-size radius around the location. */
    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        List<Player> result = new ArrayList<>();
        for (Player p : getPlayers()) {
            if (inBox(p.getLocation(), location, radius, radius, radius)) {
                result.add(p);
            }
        }
        return result;
    }

    // --- effects (no-ops) ---

    /** Visual only here: breaks nothing. */
    public boolean createExplosion(Location location, float power, boolean setFire) {
        return true;
    }

    public LightningStrike strikeLightningEffect(Location location) {
        // A server returns the strike entity; this stub always returns null.
        return null;
    }

    public void playEffect(Location location, Effect effect, int data) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    // --- TNT, driven by Server.tick() ---

    void tickTnt() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e instanceof TNTPrimed tnt && tnt.isValid()) {
                tnt.setFuseTicks(tnt.getFuseTicks() - 1);
                if (tnt.getFuseTicks() <= 0) {
                    explode(tnt);
                }
            }
        }
    }

    private void explode(TNTPrimed tnt) {
        tnt.remove();
        Location center = tnt.getLocation();
        double radius = tnt.getYield();
        int r = (int) Math.ceil(radius);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Every block within the yield radius that is not air, bedrock or barrier is
                    // listed, with no blast resistance or rays as in a server explosion, so
                    // obsidian breaks here too.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) {
                        continue;
                    }
                    Block block = getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    Material type = block.getType();
                    if (!isAir(type) && type != Material.BEDROCK && type != Material.BARRIER) {
                        blocks.add(block);
                    }
                }
            }
        }
        // Only this event is fired; the removed blocks become air and drop nothing.
        EntityExplodeEvent event = server.getPluginManager().callEvent(new EntityExplodeEvent(tnt, center, blocks));
        if (!event.isCancelled()) {
            for (Block block : event.blockList()) {
                block.setType(Material.AIR);
            }
        }
    }

    private static boolean inBox(Location p, Location c, double dx, double dy, double dz) {
        return p.getWorld() == c.getWorld() && Math.abs(p.getX() - c.getX()) <= dx
                && Math.abs(p.getY() - c.getY()) <= dy && Math.abs(p.getZ() - c.getZ()) <= dz;
    }

    private static boolean isAir(Material type) {
        return type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR;
    }

    private static Material defaultType(int y) {
        return y < GROUND_Y ? Material.STONE : Material.AIR;
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
