/*
 * Makes a BLU Medic from AbstractMedicEntity. It tags the entity as Tf2Team.BLU at construction
 * and gives the superclass a blue team-name color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds no fields or behavior beyond the team tag and color, so all medic logic lives in the
 * superclass.
 */
public class BluMedicEntity extends AbstractMedicEntity {

    public BluMedicEntity(EntityType<? extends BluMedicEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    /**
     * Blue is returned for the team-name color hook here, not a faction-color hook.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.BLUE;
    }

}
