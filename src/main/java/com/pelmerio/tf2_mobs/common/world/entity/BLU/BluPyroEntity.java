/*
 * Makes a BLU Pyro from AbstractPyroEntity. It sets the BLU team tag after the superclass
 * constructor and reports blue through the faction-color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Carries no state of its own; only the team tag and the color differ from the base pyro.
 */
public class BluPyroEntity extends AbstractPyroEntity {

    public BluPyroEntity(EntityType<? extends BluPyroEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }

}
