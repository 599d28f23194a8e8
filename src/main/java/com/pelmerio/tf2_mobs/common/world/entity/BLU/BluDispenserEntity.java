/*
 * Makes a BLU Dispenser by binding AbstractDispenserEntity to this class. It tags the instance
 * with Tf2Team.BLU when built, and gives it a blue team-name color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The type argument is this class itself, so the superclass's generic code works with
 * BluDispenserEntity directly.
 */
public class BluDispenserEntity extends AbstractDispenserEntity<BluDispenserEntity> {

    public BluDispenserEntity(EntityType<? extends BluDispenserEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    /**
     * Gives the superclass its team-name color, fixed to blue.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.BLUE;
    }
}
