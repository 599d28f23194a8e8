/*
 * Makes a BLU Heavy from AbstractHeavyEntity. It sets the BLU team tag once the superclass
 * constructor has run and reports blue as its faction color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BluHeavyEntity extends AbstractHeavyEntity {
    public BluHeavyEntity(EntityType<? extends BluHeavyEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    /**
     * Supplies the superclass's faction-color hook with a constant blue.
     */
    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }
}
