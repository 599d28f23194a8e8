/*
 * Makes a BLU Scout from AbstractScoutEntity. It sets the BLU team tag once the superclass
 * constructor returns, and uses blue for its faction color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Every scout behavior comes from the superclass; this subclass fixes only team membership and
 * color.
 */
public class BluScoutEntity extends AbstractScoutEntity {

    public BluScoutEntity(EntityType<? extends BluScoutEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }


    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }
}
