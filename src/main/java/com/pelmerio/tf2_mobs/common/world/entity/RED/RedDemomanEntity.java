/*
 * Pins the shared Demoman to the RED side: the constructor sets the team once, and the faction
 * color hook answers with RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RED team Demoman.
 * Same thin-wrapper pattern as {@link RedSoldierEntity}.
 */
public class RedDemomanEntity extends AbstractDemomanEntity {

    /**
     * The team call comes after super, so it runs only once the parent constructor has finished.
     */
    public RedDemomanEntity(EntityType<? extends RedDemomanEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    /**
     * Returns the same constant on every call.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.RED;
    }
}
