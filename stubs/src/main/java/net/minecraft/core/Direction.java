// Stand-in for the host API net.minecraft.core.Direction, written from the mod's calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, 1, Axis.Y, 0, -1, 0), UP(1, 0, Axis.Y, 0, 1, 0),
    NORTH(2, 3, Axis.Z, 0, 0, -1), SOUTH(3, 2, Axis.Z, 0, 0, 1),
    WEST(4, 5, Axis.X, -1, 0, 0), EAST(5, 4, Axis.X, 1, 0, 0);

    private final int data3d, opposite;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, Axis axis, int dx, int dy, int dz) {
        this.data3d = data3d; this.opposite = opposite; this.axis = axis; this.normal = new Vec3i(dx, dy, dz);
    }

    public int get3DDataValue() { return data3d; }
    /**
     * Negative input wraps by floorMod, -1 giving EAST; Minecraft uses the absolute remainder,
     * giving UP.
     */
    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }
    public Direction getOpposite() { return values()[opposite]; }
    public Axis getAxis() { return axis; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String getSerializedName() { return getName(); }

    public static Direction getNearest(double x, double y, double z) {
        // A zero vector gives DOWN here; Minecraft starts above zero and returns NORTH.
        Direction best = NORTH; double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
