package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side leap and melee attack loop for Living Bread.
 *
 * <h3>Leap trigger</h3>
 * <p>To decide when the bread is close enough to leap, we check AABB-to-AABB
 * distance ({@link #aabbDistanceSqr}) rather than {@code bread.distanceToSqr(target)},
 * which only measures the entity <em>center</em>-to-<em>center</em> distance.
 *
 * <p>Against small enemies a wide bread can have its hitbox touching the enemy's
 * while the centers are still farther apart. AABB distance catches this.
 */
public class LivingBreadLeapGoal extends Goal {

    private final LivingBreadEntity bread;
    private LivingEntity target;

    /** Direction committed to at the moment the goal first activates. Held constant for the whole leap. */
    private Vec3 lockedDir = Vec3.ZERO;

    /** Ticks remaining before the next melee hit is allowed. */
    private int ticksUntilNextAttack = 0;

    /** AABB surface distance at or below which the leap triggers. */
    private static final double TRIGGER_RANGE = 3.5;

    public LivingBreadLeapGoal(LivingBreadEntity bread) {
        this.bread = bread;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ── Goal lifecycle ────────────────────────────────────────────────────────

    @Override
    public boolean canUse() {
        // Leaps start only from the ground and not while one is running or cooling down.
        if (!bread.onGround()) return false;
        if (bread.isLeapActive()) return false;
        if (bread.getLeapCooldownTicks() > 0) return false;

        LivingEntity t = bread.getTarget();
        if (t == null || !t.isAlive()) return false;

        // AABB surface-distance check — catches large-bread-vs-small-enemy case.
        double d2 = aabbDistanceSqr(bread.getBoundingBox(), t.getBoundingBox());
        // Compares squared values, so 3.5 blocks of gap becomes 12.25.
        if (d2 > TRIGGER_RANGE * TRIGGER_RANGE) return false;

        target = t;
        Vec3 from = bread.position();
        Vec3 to = t.position();
        // Not normalised: the vector's length equals the distance between the two positions, and
        // beginLeap gets it as is.
        lockedDir = to.subtract(from);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (target == null || !target.isAlive()) return false;
        // The goal stays active through the leap and then through the attack window after landing.
        return bread.isLeapActive() || bread.getLeapAttackWindowTicks() > 0;
    }

    @Override
    public void start() {
        ticksUntilNextAttack = 0;
        bread.getNavigation().stop();
        bread.beginLeap(lockedDir);
        bread.triggerAttackAnim(20);
    }

    @Override
    public void stop() {
        target = null;
        lockedDir = Vec3.ZERO;
    }

    @Override
    public void tick() {
        // Navigation is stopped every tick so pathing cannot steer the bread away from its locked
        // leap direction.
        bread.getNavigation().stop();

        if (ticksUntilNextAttack > 0) ticksUntilNextAttack--;

        LivingEntity t = target;
        if (t == null) return;

        bread.getLookControl().setLookAt(t, 30f, 30f);
        // Melee reach uses centre-to-centre distance, unlike the surface distance used to trigger
        // the leap.
        double distSqr = bread.distanceToSqr(t);
        checkAndPerformAttack(t, distSqr);
    }

    // ── Attack ────────────────────────────────────────────────────────────────

    private void checkAndPerformAttack(LivingEntity enemy, double distToEnemySqr) {
        double reachSqr = getAttackReachSqr(enemy);
        if (distToEnemySqr <= reachSqr && isTimeToAttack()) {
            resetAttackCooldown();
            bread.swing(InteractionHand.MAIN_HAND);
            boolean ok = bread.doHurtTarget(enemy);
            if (ok) {
                bread.triggerAttackAnim(20);
            }
        }
    }

    private boolean isTimeToAttack() {
        return ticksUntilNextAttack <= 0;
    }

    private void resetAttackCooldown() {
        // adjustedTickDelay can scale the 20 ticks if the goal requires an update every tick.
        ticksUntilNextAttack = adjustedTickDelay(20); // same 20-tick cooldown as vanilla ZombieAttackGoal
    }

    /**
     * Vanilla formula for melee reach (squared).
     * Provides generous damage reach to ensure the melee hit lands reliably once in position.
     */
    private double getAttackReachSqr(LivingEntity enemy) {
        float width = bread.getBbWidth();
        // Squared reach: (2 * width)^2 + enemy width; e.g. width 0.6 against width 0.6 gives 1.44
        // + 0.6 = 2.04.
        return (width * 2.0f) * (width * 2.0f) + enemy.getBbWidth();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * AABB-to-AABB surface distance (squared, 3-D).
     * Returns 0 if the two volumes overlap on all axes simultaneously.
     */
    private static double aabbDistanceSqr(AABB a, AABB b) {
        double dx = 0.0;
        // An axis adds no gap when the boxes overlap or touch on it, so side-by-side boxes return
        // only the gap on the separated axes.
        if (a.maxX < b.minX)      dx = b.minX - a.maxX;
        else if (b.maxX < a.minX) dx = a.minX - b.maxX;

        double dy = 0.0;
        if (a.maxY < b.minY)      dy = b.minY - a.maxY;
        else if (b.maxY < a.minY) dy = a.minY - b.maxY;

        double dz = 0.0;
        if (a.maxZ < b.minZ)      dz = b.minZ - a.maxZ;
        else if (b.maxZ < a.minZ) dz = a.minZ - b.maxZ;

        return dx * dx + dy * dy + dz * dz;
    }
}
