package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Simple nearest-target acquisition for Saxton (boss) with a wide vertical search.
 * Targets survival/adventure players and mercs.
 */
public class SaxtonTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    /**
     * Only survival and adventure players and MercEntity instances qualify; the true flag makes
     * acquisition require line of sight.
     */
    public SaxtonTargetGoal(SaxtonHaleEntity saxton) {
        super(saxton, LivingEntity.class, true,
                /* targetPredicate */ e -> (e instanceof Player p && !p.isCreative() && !p.isSpectator()) || e instanceof MercEntity);
    }

    /**
     * Only the vertical extent is widened, so the horizontal reach still comes from the
     * follow-range radius passed in.
     */
    @Override
    protected AABB getTargetSearchArea(double pRadius) {
        // Keep the horizontal radius, but search 24 blocks up and down so high targets are found
        return this.mob.getBoundingBox().inflate(pRadius, 24.0D, pRadius);
    }
}
