/*
 * Makes a hired merc target whatever its living player owner last hurt, if the merc accepts it as
 * a combat target. The TargetGoal is built with no line-of-sight requirement.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;

public class MercOwnerHurtTargetGoal extends TargetGoal {
    private final MercEntity mob;
    /**
     * Owner's last-hurt-mob timestamp already acted on; an equal value means that attack was
     * handled, so it is not retargeted.
     */
    private int timestamp;

    public MercOwnerHurtTargetGoal(MercEntity mob) {
        super(mob, false);
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        if (!mob.isHired()) return false;
        if (mob.getOwner() instanceof Player owner && owner.isAlive()) {
            LivingEntity target = owner.getLastHurtMob();
            int ts = owner.getLastHurtMobTimestamp();
            if (target == null) return false;
            if (ts == timestamp) return false;
            if (!mob.isValidCombatTarget(target)) return false;
            timestamp = ts;
            mob.setTarget(target);
            return true;
        }
        return false;
    }
}
