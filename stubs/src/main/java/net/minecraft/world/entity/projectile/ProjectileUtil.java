// Stand-in for the host API net.minecraft.world.entity.projectile.ProjectileUtil, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity box (grown by 0.3) that the segment from..to meets first, among the entities in the area that pass the filter. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, area, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter::test)) {
            AABB box = e.getBoundingBox().inflate(margin);
            // A start point inside the grown box finds no hit in this stub; vanilla takes that
            // entity at distance zero.
            Optional<Vec3> p = box.clip(from, to);
            if (p.isPresent()) {
                double d = from.distanceToSqr(p.get());
                if (d < best) { best = d; hit = e; at = p.get(); }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    /** What the entity's motion of this tick meets first: a block, else an entity that passes the filter. */
    public static HitResult getHitResultOnMoveVector(Entity e, Predicate<Entity> filter) {
        Vec3 m = e.getDeltaMovement(), from = e.position(), to = from.add(m);
        HitResult hit = e.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult eh = getEntityHitResult(e.level(), e, from, to, e.getBoundingBox().expandTowards(m).inflate(1.0), filter);
        return eh != null ? eh : hit;
    }
}
