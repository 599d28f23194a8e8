// Stand-in for the host API net.minecraft.world.entity.ai.goal.LookAtPlayerGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    @Nullable protected Entity lookAt;
    protected final float lookDistance;
    protected final Class<? extends LivingEntity> lookAtType;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02F) return false;
        if (mob.getTarget() != null) lookAt = mob.getTarget();
        else {
            lookAt = null;
            double best = lookDistance * lookDistance;
            // The game picks the nearest match through targeting conditions that also require line
            // of sight; this stub only filters for living, non-spectator entities.
            for (LivingEntity e : mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance), x -> x != mob && x.isAlive() && !x.isSpectator())) {
                double d = mob.distanceToSqr(e);
                if (d <= best) { best = d; lookAt = e; }
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override public void start() { lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40)); }
    @Override public void stop() { lookAt = null; }
    @Override public void tick() { if (lookAt != null && lookAt.isAlive()) { mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ()); lookTime--; } }
}
