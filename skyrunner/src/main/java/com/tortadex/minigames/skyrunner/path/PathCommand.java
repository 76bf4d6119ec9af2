package com.tortadex.minigames.skyrunner.path;

import org.bukkit.Material;

/**
 * Represents a Path Command
 */
public class PathCommand {

    private final PathType type;
    private final int length;
    private final Material material;
    private final Direction direction;
    private final boolean animate;

    /**
     * Create a new path command
     *
     * @param type Path type
     * @param length Length of path
     * @param material Material to use (null for default)
     * @param direction Direction of path
     * @param animate Whether to animate placement
     */
    public PathCommand(PathType type, int length, Material material,
                       Direction direction, boolean animate) {
        this.type = type;
        this.length = length;
        // With a null material the type is read for its default, so a null type then throws
        // NullPointerException.
        this.material = material != null ? material : type.getDefaultMaterial();
        this.direction = direction != null ? direction : Direction.FORWARD;
        this.animate = animate;
    }

    /**
     * Create a new path command with default values
     *
     * @param type Path type
     * @param length Length
     */
    public PathCommand(PathType type, int length) {
        // Passing null here makes the type's default material apply.
        this(type, length, null, Direction.FORWARD, true);
    }

    /**
     * Generate a random path command
     *
     * @return Random PathCommand
     */
    public static PathCommand random() {
        PathType[] types = PathType.values();
        // Math.random() is below 1, so the index stays in range; with 20 types, 0.99 gives index
        // 19. Every type is equally likely, whatever its difficulty.
        PathType type = types[(int) (Math.random() * types.length)];
        // Random commands always have length 10.
        int length = 10; 
        Direction direction = Direction.random();

        return new PathCommand(type, length, null, direction, true);
    }

    public PathType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public Material getMaterial() {
        return material;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isAnimate() {
        return animate;
    }

    /**
     * Direction of a path as forward, vertical and right offsets
     */
    public static class Direction {
        public static final Direction FORWARD = new Direction(1, 0, 0);
        public static final Direction BACKWARD = new Direction(-1, 0, 0);
        public static final Direction RIGHT = new Direction(0, 0, 1);
        public static final Direction LEFT = new Direction(0, 0, -1);
        /**
         * UP and DOWN still step one block forward each time, so they count as vertical but not
         * diagonal.
         */
        public static final Direction UP = new Direction(1, 1, 0);
        public static final Direction DOWN = new Direction(1, -1, 0);
        public static final Direction DIAGONAL_RIGHT = new Direction(1, 0, 1);
        public static final Direction DIAGONAL_LEFT = new Direction(1, 0, -1);

        public final int forward;
        public final int vertical;
        public final int right;

        public Direction(int forward, int vertical, int right) {
            this.forward = forward;
            this.vertical = vertical;
            this.right = right;
        }

        /**
         * Get a random direction
         *
         * @return Random direction
         */
        public static Direction random() {
            // BACKWARD, UP and DOWN are never chosen, so a random direction never reports
            // isVertical.
            Direction[] options = {FORWARD, RIGHT, LEFT, DIAGONAL_RIGHT, DIAGONAL_LEFT};
            return options[(int) (Math.random() * options.length)];
        }

        /**
         * Check if this direction involves vertical movement
         *
         * @return true if vertical
         */
        public boolean isVertical() {
            return vertical != 0;
        }

        /**
         * Check if this is a diagonal direction
         *
         * @return true if diagonal
         */
        public boolean isDiagonal() {
            return forward != 0 && right != 0;
        }
    }
}
