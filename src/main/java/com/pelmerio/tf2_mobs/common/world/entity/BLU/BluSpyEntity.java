/*
 * Makes a BLU Spy from AbstractSpyEntity. It sets the BLU team tag after the superclass
 * constructor and reports blue through the faction-color hook.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * All spy behavior is inherited; only team and color are fixed here.
 */
public class BluSpyEntity extends AbstractSpyEntity {

    public BluSpyEntity(EntityType<? extends BluSpyEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }
}
