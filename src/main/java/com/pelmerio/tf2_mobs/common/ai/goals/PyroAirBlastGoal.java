package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Base goal for Pyro airblast behavior.
 * Goes off whenever an airblast opportunity exists.
 * Holds look while air-blasting.
 */
public class PyroAirBlastGoal<T extends AbstractPyroEntity> extends Goal {
    protected final T pyro;

    public PyroAirBlastGoal(T pyro) {
        this.pyro = pyro;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Fires at once in start(); nothing happens in tick().
        return pyro.canAirblast() && pyro.hasAirblastOpportunity();
    }

    @Override
    public boolean canContinueToUse() {
        // One-shot: the goal always ends after start, and the LOOK flag is held only for that
        // moment.
        return false;
    }

    @Override
    public void start() {
        pyro.performAirblast();
    }
}
