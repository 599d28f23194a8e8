/*
 * Makes a BLU Sniper from AbstractSniperEntity. It sets its side with setFactionId(1) instead of
 * the Tf2Teams team call, and reports blue as its faction color.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BluSniperEntity extends AbstractSniperEntity {

    /**
     * The team is given only as the number 1 passed to the superclass setter.
     */
    public BluSniperEntity(EntityType<? extends BluSniperEntity> entityType, Level level) {
        super(entityType, level);
        this.setFactionId(1);
    }

    @Override
    protected ChatFormatting getFactionColor() {
        return ChatFormatting.BLUE;
    }
}
