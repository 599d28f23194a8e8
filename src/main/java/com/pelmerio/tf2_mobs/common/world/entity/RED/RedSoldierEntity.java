/*
 * Ties the shared Soldier to RED by setting the team at construction and returning RED from the
 * faction color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Soldier.
 * Thin wrapper around {@link AbstractSoldierEntity}.
 */
public class RedSoldierEntity extends AbstractSoldierEntity {

    /**
     * Because it comes after super, the team is applied once the parent constructor has run.
     */
    public RedSoldierEntity(EntityType<? extends RedSoldierEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Returns RED on every call.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
