/*
 * Makes a BLU Demoman by extending AbstractDemomanEntity and adding only two things: a BLU team
 * tag set at construction and a blue faction color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BluDemomanEntity extends AbstractDemomanEntity {

    /**
     * The team call runs after the superclass constructor has finished, so it follows whatever
     * setup that constructor does.
     */
    public BluDemomanEntity(EntityType<? extends BluDemomanEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    /**
     * Overrides the superclass's faction-color hook with a fixed blue.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }
}
