/*
 * Makes a BLU Teleporter from AbstractTeleporterEntity. It tags the instance as Tf2Team.BLU once
 * the superclass constructor has run, and gives a blue team-name color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds nothing beyond team tag and color; teleporter behavior comes entirely from the superclass.
 */
public class BluTeleporterEntity extends AbstractTeleporterEntity {

    public BluTeleporterEntity(EntityType<? extends BluTeleporterEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.BLUE;
    }

}
