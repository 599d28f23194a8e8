/*
 * Makes a BLU team banner from AbstractTeamBannerEntity. It sets the BLU team tag at construction
 * and supplies two matching colors, a blue faction text color and a blue boss bar color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike the other BLU entities here, this one must also give a boss bar color, so it overrides
 * two color hooks.
 */
public class BluTeamBannerEntity extends AbstractTeamBannerEntity {

    public BluTeamBannerEntity(EntityType<? extends BluTeamBannerEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }

    /**
     * Returns the boss bar enum's blue so the bar matches the blue faction text color.
     */
    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.BLUE;
    }

}
