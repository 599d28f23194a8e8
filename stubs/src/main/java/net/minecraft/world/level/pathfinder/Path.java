// Stand-in for the host API net.minecraft.world.level.pathfinder.Path, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes; this.target = target; this.reached = reached;
        // Euclidean distance here; the real path uses Manhattan distance from its last node.
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : (float) Math.sqrt(nodes.get(nodes.size() - 1).distanceToSqr(target));
    }

    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int i) { return nodes.get(i); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void setNextNodeIndex(int i) { nextNodeIndex = i; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public boolean notStarted() { return nextNodeIndex <= 0; }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }
    public BlockPos getTarget() { return target; }
    public float getDistToTarget() { return distToTarget; }
    public boolean canReach() { return reached; }
    /**
     * Ignores the entity and always gives the node's centre, while the real path offsets by the
     * entity's width.
     */
    public Vec3 getEntityPosAtNode(Entity e, int i) { Node n = nodes.get(i); return new Vec3(n.x + 0.5, n.y, n.z + 0.5); }
    public Vec3 getNextEntityPos(Entity e) { return getEntityPosAtNode(e, nextNodeIndex); }
    public boolean sameAs(Path o) { return o != null && o.nodes.equals(nodes); }
}
