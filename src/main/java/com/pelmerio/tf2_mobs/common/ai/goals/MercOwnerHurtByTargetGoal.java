/*
 * Makes a hired merc target whatever last hurt its living player owner, if the merc accepts it as
 * a combat target. The TargetGoal is built with no line-of-sight requirement.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;

public class MercOwnerHurtByTargetGoal extends TargetGoal {
    private final MercEntity mob;
    /**
     * Owner's last-hurt-by timestamp already acted on; an equal value means that hit was handled,
     * so it is not retargeted.
     */
    private int timestamp;

    public MercOwnerHurtByTargetGoal(MercEntity mob) {
        super(mob, false);
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        if (!mob.isHired()) return false;
        if (mob.getOwner() instanceof Player owner && owner.isAlive()) {
            LivingEntity attacker = owner.getLastHurtByMob();
            int ts = owner.getLastHurtByMobTimestamp();
            if (attacker == null) return false;
            if (ts == timestamp) return false;
            if (!mob.isValidCombatTarget(attacker)) return false;
            timestamp = ts;
            mob.setTarget(attacker);
            return true;
        }
        return false;
    }
}
