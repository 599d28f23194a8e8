/*
 * Makes the shared Medic a RED entity: the team is set in the constructor, and the name color hook
 * returns RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Medic.
 */
public class RedMedicEntity extends AbstractMedicEntity {

    /**
     * The team is applied only once the parent constructor has completed.
     */
    public RedMedicEntity(EntityType<? extends RedMedicEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Fixed RED name color.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.RED;
    }
}
