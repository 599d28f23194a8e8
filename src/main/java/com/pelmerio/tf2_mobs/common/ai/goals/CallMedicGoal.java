/*
 * Fires a one-shot medic call for a living merc whose health has dropped low enough and whose
 * extra gate passes. start makes the call and records its time, and because canContinueToUse
 * returns false, the goal ends right after start.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.SandvichShareManager;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SandvichUser;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Calls a Medic when HP is sufficiently low.
 */
public class CallMedicGoal<T extends MercEntity> extends Goal {

    private final T merc;

    public CallMedicGoal(T merc) {
        this.merc = merc;
    }

    @Override
    public boolean canUse() {
        if (!merc.isAlive()) return false;

        // Health equal to the threshold still passes: with max health 20 and a fraction of 0.5,
        // health 10 qualifies but 10.5 does not.
        if (merc.getHealth() > (merc.getMaxHealth() * merc.medicCallHpFraction())) return false;

        return merc.medicAdditionalGate();
    }

    @Override
    public void start() {
        merc.tryMedicCall(merc.getTarget());
        merc.markMedicCallNow();

        // Mercs that cannot eat a Sandvich themselves ask nearby allies to share one
        if (!(merc instanceof SandvichUser)) {
            // Only mercs that are not SandvichUser instances broadcast a share request; Sandvich
            // users just make the call.
            SandvichShareManager.broadcastRequest(merc);
        }
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }
}
