/*
 * Makes a BLU Sentry from AbstractSentryEntity. BluEngineerEntity creates instances of it through
 * the BLU_SENTRY registry entry. It is tagged as BLU at construction and gives a blue team-name
 * color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Appears as the sentry type argument of BluEngineerEntity, so it must stay a subclass of
 * AbstractSentryEntity.
 */
public class BluSentryEntity extends AbstractSentryEntity {
    public BluSentryEntity(EntityType<? extends BluSentryEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.BLUE;
    }
}
