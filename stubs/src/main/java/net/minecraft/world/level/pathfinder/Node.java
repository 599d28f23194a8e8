// Stand-in for the host API net.minecraft.world.level.pathfinder.Node, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x, y, z;
    public PathType type = PathType.WALKABLE;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }
    public Vec3 asVec3() { return new Vec3(x, y, z); }
    public float distanceTo(Node o) { float dx = o.x - x, dy = o.y - y, dz = o.z - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    public float distanceToSqr(BlockPos p) { float dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z; return dx * dx + dy * dy + dz * dz; }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    /**
     * Omits the sign bits the real Node mixes in for negative x and z.
     */
    @Override public int hashCode() { return (y & 255) | (x & 32767) << 8 | (z & 32767) << 24; }
    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
