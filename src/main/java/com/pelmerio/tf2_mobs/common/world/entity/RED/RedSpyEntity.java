/*
 * Makes the shared Spy a RED entity: the team is set on construction, and the faction color hook
 * returns RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Spy.
 */
public class RedSpyEntity extends AbstractSpyEntity {

    /**
     * The team is applied only after the parent constructor finishes.
     */
    public RedSpyEntity(EntityType<? extends RedSpyEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Fixed RED color.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
