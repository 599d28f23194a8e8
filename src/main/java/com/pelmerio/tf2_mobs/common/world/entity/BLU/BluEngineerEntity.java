/*
 * Makes a BLU Engineer that builds BLU sentries and dispensers. The generic arguments tie
 * AbstractEngineerEntity to those two BLU types. The two factory methods create them from the
 * mod's entity registry in the server level the caller passes in.
 */
package com.pelmerio.tf2_mobs.common.world.entity.BLU;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * The type arguments fix which sentry and dispenser classes the superclass works with, so its
 * factory hooks must return these BLU types.
 */
public class BluEngineerEntity extends AbstractEngineerEntity<BluSentryEntity, BluDispenserEntity> {

    public BluEngineerEntity(EntityType<? extends BluEngineerEntity> entityType, Level level) {
        super(entityType, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.BLU);
    }

    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.BLUE;
    }

    /**
     * Looks up the registered BLU sentry type and creates an instance in the given level.
     * EntityType.create may return null, and that null is returned as is.
     */
    @Override
    protected BluSentryEntity createSentryEntity(ServerLevel level) {
        return ModEntities.BLU_SENTRY.get().create(level);
    }

    /**
     * Same pattern as the sentry factory, using the BLU dispenser registry entry; a null from
     * create is passed straight through.
     */
    @Override
    protected BluDispenserEntity createDispenserEntity(ServerLevel level) {
        return ModEntities.BLU_DISPENSER.get().create(level);
    }

    /**
     * Hands back the engineer base attributes unchanged, so callers can fetch the builder through
     * this class.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractEngineerEntity.createAttributes();
    }

}
