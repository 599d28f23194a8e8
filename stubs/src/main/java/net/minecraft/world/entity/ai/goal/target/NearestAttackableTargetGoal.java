// Stand-in for the host API net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) { this(mob, targetType, 10, mustSee, mustReach, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, targetType, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        setFlags(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().selector(selector);
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double range) { return mob.getBoundingBox().inflate(range, 4.0, range); }

    protected void findTarget() {
        double range = getFollowDistance();
        targetConditions.range(range);
        // In the game, mustSee does not relax the search: finding a target needs line of sight
        // either way.
        if (!mustSee) targetConditions.ignoreLineOfSight();
        target = null;
        double best = Double.MAX_VALUE;
        // The game finds players by range alone rather than within this box, and ranks by distance
        // from the mob's eyes.
        for (T e : mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(range), x -> true)) {
            if (!targetConditions.test(mob, e)) continue;
            double d = mob.distanceToSqr(e);
            if (d < best) { best = d; target = e; }
        }
    }

    @Override public void start() { mob.setTarget(target); super.start(); }

    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
}
