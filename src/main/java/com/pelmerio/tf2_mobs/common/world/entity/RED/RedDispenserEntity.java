/*
 * Fixes the generic dispenser shell to its own RED subtype and to the RED team, with RED as the
 * team name color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team dispenser.
 *
 * Extends {@link AbstractDispenserEntity} (the shared shell), bound to its own type.
 */
public class RedDispenserEntity extends AbstractDispenserEntity<RedDispenserEntity> {

    /**
     * setTeamLocal runs only after the parent constructor returns, so the parent's own setup
     * happens before the RED team is applied.
     */
    public RedDispenserEntity(EntityType<? extends RedDispenserEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Constant RED formatting, the same on each call.
     */
    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.RED;
    }
}
