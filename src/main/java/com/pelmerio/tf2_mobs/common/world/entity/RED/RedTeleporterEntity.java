/*
 * Fixes the shared teleporter shell to RED, setting the team on construction and answering RED
 * from the team name color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team teleporter.
 *
 * Extends {@link AbstractTeleporterEntity} (the shared shell).
 */
public class RedTeleporterEntity extends AbstractTeleporterEntity {

    /**
     * setTeamLocal runs after super, so the team is applied once parent construction is complete.
     */
    public RedTeleporterEntity(EntityType<? extends RedTeleporterEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Returns the same RED constant each call.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.RED;
    }
}
