// Stand-in for the host API net.minecraft.world.entity.ai.navigation.PathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** No path finding: a path is the straight line to its target, followed through the mob's move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected final NodeEvaluator nodeEvaluator;
    private int tick, lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; this.nodeEvaluator = new NodeEvaluator(); }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }

    @Nullable public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    @Nullable public Path createPath(Entity e, int accuracy) { return createPath(e.blockPosition(), accuracy); }
    @Nullable public Path createPath(BlockPos target, int accuracy) {
        // Always returns a path, unlike the game, which gives null when no route is found.
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity e, double speed) { return moveTo(createPath(e, 1), speed); }
    public boolean moveTo(@Nullable Path p, double speed) {
        path = p;
        if (p == null || p.isDone()) { path = null; return false; }
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
        return true;
    }

    @Nullable public Path getPath() { return path; }
    @Nullable public BlockPos getTargetPos() { return path == null ? null : path.getTarget(); }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (tick - lastStuckCheck > 100) {
            float f = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed(), reach = f * 100.0F * 0.25F;
            if (mob.position().distanceToSqr(lastStuckCheckPos) < reach * reach) { stop(); return; }
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
        Vec3 next = path.getNextEntityPos(mob);
        double dx = next.x - mob.getX(), dz = next.z - mob.getZ();
        // The game's waypoint reach is half the width for mobs wider than 0.75, else 0.75 minus
        // half the width, e.g. 0.45 for a 0.6-wide zombie; here it is at least 0.5.
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (path.isDone()) { stop(); return; }
            next = path.getNextEntityPos(mob);
        }
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }
}
