/*
 * Makes the shared Pyro a RED entity by setting the team on construction and answering RED from
 * the faction color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Pyro.
 */
public class RedPyroEntity extends AbstractPyroEntity {

    /**
     * Runs after the parent constructor, so the team is applied last.
     */
    public RedPyroEntity(EntityType<? extends RedPyroEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Constant RED color.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
