/*
 * Picks attack targets for non-merc mobs that belong to a team, choosing the nearest visible
 * living entity from a different, non-NONE team. canUse scans only on a random
 * one-in-randomInterval chance, within the follow distance horizontally and 4 blocks vertically,
 * and start applies the result. While the target stays valid, tick rescans every 10 to 20 ticks
 * within 12 blocks and switches to a strictly closer visible enemy. One validity check covers
 * every scan and the continue condition.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Target enemy Mobs/Players of the other team(s) only.
 */
public class Tf2NearestEnemyTeamGoal extends TargetGoal {
    private final Mob mob;
    /**
     * A per-check chance divisor, kept at least 1: canUse scans only when nextInt(randomInterval)
     * is 0, which is 1 in 10 by default.
     */
    private final int randomInterval;
    @Nullable private LivingEntity nextTarget;
    /**
     * Ticks left until tick next looks for a closer enemy.
     */
    private int rescanCooldown;

    public Tf2NearestEnemyTeamGoal(Mob mob) {
        this(mob, 10);
    }

    public Tf2NearestEnemyTeamGoal(Mob mob, int randomInterval) {
        // mustSee is true, so canUse also requires line of sight unless the base field is changed.
        super(mob, true /* mustSee */, false /* mustReach */);
        this.mob = mob;
        this.randomInterval = Math.max(1, randomInterval);
        this.rescanCooldown = this.nextRescanDelay();
    }

    @Override
    public boolean canUse() {
        if (mob instanceof MercEntity) return false; // mercs are not handled by this goal

        Tf2Team myTeam = Tf2Teams.getTeam(mob);
        // A mob with no team never targets anything through this goal.
        if (myTeam == Tf2Team.NONE) return false;

        if (mob.getRandom().nextInt(this.randomInterval) != 0) return false;

        double range = getFollowDistance();
        // When several candidates are valid, the one with the smallest squared distance wins, and
        // the first one found wins a tie.
        List<LivingEntity> candidates = mob.level().getEntitiesOfClass(
                LivingEntity.class,
                mob.getBoundingBox().inflate(range, 4.0D, range),
                candidate -> this.isValidTarget(candidate) && (!this.mustSee || mob.getSensing().hasLineOfSight(candidate))
        );

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double dist = mob.distanceToSqr(candidate);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }

        this.nextTarget = best;
        return this.nextTarget != null;
    }

    @Override
    public void start() {
        // Set the new target
        mob.setTarget(this.nextTarget);
        // The chosen target is set before the base start runs, and the rescan countdown is
        // restarted.
        this.rescanCooldown = this.nextRescanDelay();
        super.start();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        // The goal drops a target that has become invalid, such as a teammate, a creative player
        // or a dead entity, as well as whatever the base goal rejects.
        return target != null && this.isValidTarget(target) && super.canContinueToUse();
    }

    @Override
    public void tick() {
        LivingEntity currentTarget = mob.getTarget();
        if (currentTarget == null) return;
        // An invalid current target is left alone here, because canContinueToUse will end the
        // goal.
        if (!this.isValidTarget(currentTarget)) return;

        if (this.rescanCooldown > 0) {
            this.rescanCooldown--;
            return;
        }
        this.rescanCooldown = this.nextRescanDelay();

        LivingEntity betterTarget = findCloserVisibleTarget(currentTarget);
        if (betterTarget != null) {
            // Only re-target; super.start() is not called here.
            mob.setTarget(betterTarget);
        }
    }

    private int nextRescanDelay() {
        // Gives a delay of 10 to 20 ticks inclusive.
        return 10 + mob.getRandom().nextInt(11);
    }

    @Nullable
    private LivingEntity findCloserVisibleTarget(LivingEntity currentTarget) {
        double range = 12.0D;
        double currentDist = mob.distanceToSqr(currentTarget);
        List<LivingEntity> candidates = mob.level().getEntitiesOfClass(
                LivingEntity.class,
                mob.getBoundingBox().inflate(range, 4.0D, range),
                candidate -> isValidTarget(candidate) && mob.getSensing().hasLineOfSight(candidate)
        );

        LivingEntity best = null;
        // The best distance starts at the current target's distance, so only a strictly closer
        // enemy replaces it. For example, with the current target at 8 blocks (64 squared), a
        // candidate at 5 blocks (25) wins and one at exactly 8 does not.
        double bestDist = currentDist;
        for (LivingEntity candidate : candidates) {
            if (candidate == currentTarget) continue;
            double dist = mob.distanceToSqr(candidate);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private boolean isValidTarget(LivingEntity target) {
        if (target == null) return false;
        if (target == mob) return false;
        if (!target.isAlive()) return false;
        if (!mob.canAttack(target)) return false;
        if (mob.isAlliedTo(target)) return false;

        // Team banners are skipped unless the config lets other mobs attack them.
        if (target instanceof AbstractTeamBannerEntity && !ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.get()) {
            return false;
        }

        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        Tf2Team myTeam = Tf2Teams.getTeam(mob);
        Tf2Team targetTeam = Tf2Teams.getTeam(target);
        // Both sides need a real team and the teams must differ, so unteamed entities are never
        // picked.
        if (myTeam == Tf2Team.NONE) return false;
        if (targetTeam == Tf2Team.NONE) return false;
        if (myTeam == targetTeam) return false;

        return true;
    }
}
