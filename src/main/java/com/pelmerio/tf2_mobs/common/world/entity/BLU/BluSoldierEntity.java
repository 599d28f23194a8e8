/*
 * Makes a BLU Soldier from AbstractSoldierEntity. It tags itself as Tf2Team.BLU after the
 * superclass constructor and uses blue for its faction color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Contributes no behavior beyond the team tag and the color override.
 */
public class BluSoldierEntity extends AbstractSoldierEntity {

    public BluSoldierEntity(EntityType<? extends BluSoldierEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }

}
