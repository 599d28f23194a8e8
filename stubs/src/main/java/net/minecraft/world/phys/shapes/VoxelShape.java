// Stand-in for the host API net.minecraft.world.phys.shapes.VoxelShape, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * Returns the boxes exactly as given; Minecraft rebuilds the list from its voxel grid, merging
     * adjacent boxes.
     */
    public List<AABB> toAabbs() { return boxes; }
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; });
        return m;
    }
}
