/*
 * Fixes the shared Heavy to RED, setting the team at construction and returning RED from the
 * faction color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Heavy.
 * Thin wrapper around {@link AbstractHeavyEntity}.
 */
public class RedHeavyEntity extends AbstractHeavyEntity {

    /**
     * Team assignment follows super, so it happens after the parent's setup.
     */
    public RedHeavyEntity(EntityType<? extends RedHeavyEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Always the RED constant.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
