/*
 * Declares per-entity state for walking a path toward a home banner: the banner's UUID, a stage
 * index, counters for stuck ticks and failed recoveries, a teleport cooldown and the last
 * checkpoint that failed. The state saves and loads as NBT through INBTSerializable, and
 * TeamBannerPathAccess is the static entry point that reads and writes it.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

public interface ITeamBannerPathHolder extends INBTSerializable<CompoundTag> {

    @Nullable
    UUID getHomeBannerId();

    void setHomeBannerId(@Nullable UUID id);

    int getBannerPathStage();

    void setBannerPathStage(int stage);

    int getBannerPathFailedRecoveries();

    void setBannerPathFailedRecoveries(int value);

    void incrementBannerPathFailedRecoveries();

    int getBannerPathStuckTicks();

    void setBannerPathStuckTicks(int value);

    void incrementBannerPathStuckTicks();

    int getBannerPathTeleportCooldown();

    void setBannerPathTeleportCooldown(int value);

    @Nullable
    BlockPos getBannerPathLastFailedCheckpointPos();

    void setBannerPathLastFailedCheckpointPos(@Nullable BlockPos pos);

    void resetBannerPathProgressState();

    void resetBannerPathStateForRespawn();
}
