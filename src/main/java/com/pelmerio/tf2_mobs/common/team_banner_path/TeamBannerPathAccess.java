/*
 * Static entry point to an entity's banner-path attachment. Every method goes through getOptional,
 * so for a MercEntity the getters return null or 0 and the setters and resets do nothing. For
 * other living entities the attachment is created on first access. getHomeBanner turns the stored
 * UUID back into a live banner entity on the server.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class TeamBannerPathAccess {
    private TeamBannerPathAccess() {
    }

    /**
     * Mercs are excluded here, so their path state is never kept in this attachment.
     */
    public static Optional<ITeamBannerPathHolder> getOptional(LivingEntity entity) {
        if (entity instanceof MercEntity) {
            return Optional.empty();
        }
        return Optional.of(entity.getData(TeamBannerPathAttachment.BANNER_PATH.get()));
    }

    @Nullable
    public static UUID getHomeBannerId(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getHomeBannerId).orElse(null);
    }

    public static void setHomeBannerId(LivingEntity entity, @Nullable UUID id) {
        getOptional(entity).ifPresent(holder -> holder.setHomeBannerId(id));
    }

    /**
     * Null on the client, when no id is stored, when the id resolves to nothing or to a
     * non-banner, or when the banner is dead. The stored id is left in place in every one of these
     * cases.
     */
    @Nullable
    public static AbstractTeamBannerEntity getHomeBanner(LivingEntity entity) {
        UUID id = getHomeBannerId(entity);
        if (id == null) return null;
        if (!(entity.level() instanceof ServerLevel serverLevel)) return null;

        Entity raw = serverLevel.getEntity(id);
        return raw instanceof AbstractTeamBannerEntity banner && banner.isAlive() ? banner : null;
    }

    /**
     * Stores only the banner's UUID; passing null clears it.
     */
    public static void setHomeBanner(LivingEntity entity, @Nullable AbstractTeamBannerEntity banner) {
        setHomeBannerId(entity, banner == null ? null : banner.getUUID());
    }

    /**
     * A merc also gets 0, so callers cannot tell a merc apart from an entity at stage 0.
     */
    public static int getBannerPathStage(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getBannerPathStage).orElse(0);
    }

    public static void setBannerPathStage(LivingEntity entity, int stage) {
        getOptional(entity).ifPresent(holder -> holder.setBannerPathStage(stage));
    }

    public static int getBannerPathFailedRecoveries(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getBannerPathFailedRecoveries).orElse(0);
    }

    public static void setBannerPathFailedRecoveries(LivingEntity entity, int value) {
        getOptional(entity).ifPresent(holder -> holder.setBannerPathFailedRecoveries(value));
    }

    public static void incrementBannerPathFailedRecoveries(LivingEntity entity) {
        getOptional(entity).ifPresent(ITeamBannerPathHolder::incrementBannerPathFailedRecoveries);
    }

    public static int getBannerPathStuckTicks(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getBannerPathStuckTicks).orElse(0);
    }

    public static void setBannerPathStuckTicks(LivingEntity entity, int value) {
        getOptional(entity).ifPresent(holder -> holder.setBannerPathStuckTicks(value));
    }

    public static void incrementBannerPathStuckTicks(LivingEntity entity) {
        getOptional(entity).ifPresent(ITeamBannerPathHolder::incrementBannerPathStuckTicks);
    }

    public static int getBannerPathTeleportCooldown(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getBannerPathTeleportCooldown).orElse(0);
    }

    public static void setBannerPathTeleportCooldown(LivingEntity entity, int value) {
        getOptional(entity).ifPresent(holder -> holder.setBannerPathTeleportCooldown(value));
    }

    @Nullable
    public static BlockPos getBannerPathLastFailedCheckpointPos(LivingEntity entity) {
        return getOptional(entity).map(ITeamBannerPathHolder::getBannerPathLastFailedCheckpointPos).orElse(null);
    }

    public static void setBannerPathLastFailedCheckpointPos(LivingEntity entity, @Nullable BlockPos pos) {
        getOptional(entity).ifPresent(holder -> holder.setBannerPathLastFailedCheckpointPos(pos));
    }

    public static void resetBannerPathProgressState(LivingEntity entity) {
        getOptional(entity).ifPresent(ITeamBannerPathHolder::resetBannerPathProgressState);
    }

    /**
     * Clears the stage and teleport cooldown as well as the progress counters.
     */
    public static void resetBannerPathStateForRespawn(LivingEntity entity) {
        getOptional(entity).ifPresent(ITeamBannerPathHolder::resetBannerPathStateForRespawn);
    }
}
