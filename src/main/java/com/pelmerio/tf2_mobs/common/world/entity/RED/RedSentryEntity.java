/*
 * Fixes the shared sentry shell to RED: the team is set in the constructor, and the team name
 * color hook returns RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team sentry.
 *
 * Extends {@link AbstractSentryEntity} (the shared shell).
 */
public class RedSentryEntity extends AbstractSentryEntity {

    /**
     * setTeamLocal is called after super, so it runs once the parent constructor is done.
     */
    public RedSentryEntity(EntityType<? extends RedSentryEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Same RED formatting on every call.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.RED;
    }
}
