/*
 * Ties the shared banner to RED: the constructor sets the team, and two hooks give the boss bar
 * color and the faction text color as RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team banner.
 *
 * Extends {@link AbstractTeamBannerEntity} and binds the RED-specific bits:
 * - boss bar styled RED
 * - nameplate tinted RED
 */
public class RedTeamBannerEntity extends AbstractTeamBannerEntity {

    /**
     * Team assignment waits until the parent constructor is done.
     */
    public RedTeamBannerEntity(EntityType<? extends RedTeamBannerEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Boss bar color hook, fixed to BossBarColor.RED on every call.
     */
    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.RED;
    }

    /**
     * Chat formatting hook, fixed to RED.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
