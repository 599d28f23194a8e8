/*
 * Binds the shared Engineer to RED: the type parameters and the two factory overrides make its
 * buildings the RED sentry and RED dispenser types, and the constructor marks the engineer RED.
 */
package com.pelmerio.tf2_mobs.common.world.entity.RED;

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
 * RED team Engineer.
 *
 * Creates the RED team's sentries and dispensers.
 */
public class RedEngineerEntity extends AbstractEngineerEntity<RedSentryEntity, RedDispenserEntity> {

    /**
     * The team is set only after the parent constructor finishes.
     */
    public RedEngineerEntity(EntityType<? extends RedEngineerEntity> type, Level level) {
        super(type, level);
        Tf2Teams.setTeamLocal(this, Tf2Team.RED);
    }

    @Override
    protected ChatFormatting getTeamNameColor() {
        return ChatFormatting.RED;
    }

    /**
     * Builds a new RED sentry from the registered type without adding it to the level; placing and
     * spawning it is up to the caller.
     */
    @Override
    protected RedSentryEntity createSentryEntity(ServerLevel level) {
        return ModEntities.RED_SENTRY.get().create(level);
    }

    /**
     * Same as the sentry factory, but for the registered RED dispenser type.
     */
    @Override
    protected RedDispenserEntity createDispenserEntity(ServerLevel level) {
        return ModEntities.RED_DISPENSER.get().create(level);
    }

    /**
     * Hands back the parent's builder unchanged, so RED engineers get the base attribute set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractEngineerEntity.createAttributes();
    }
}
