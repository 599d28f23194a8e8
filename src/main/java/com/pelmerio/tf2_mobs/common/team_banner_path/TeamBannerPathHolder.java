/*
 * Mutable holder for banner-path state, with NBT save and load. Setters and deserializeNBT turn
 * negative ints into 0, and getters clamp again on read. The two increment methods add one
 * directly to the raw field. The two reset methods clear different amounts of state, and neither
 * touches the home banner id.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class TeamBannerPathHolder implements ITeamBannerPathHolder {
    /**
     * Changing any of these keys makes previously saved values load as absent.
     */
    private static final String TAG_HOME_BANNER = "HomeBannerId";
    private static final String TAG_STAGE = "BannerPathStage";
    private static final String TAG_FAILED_RECOVERIES = "BannerPathFailedRecoveries";
    private static final String TAG_STUCK_TICKS = "BannerPathStuckTicks";
    private static final String TAG_TELEPORT_COOLDOWN = "BannerPathTeleportCooldown";
    private static final String TAG_FAIL_POS = "BannerPathLastFailedCheckpointPos";

    @Nullable private UUID homeBannerId;
    private int bannerPathStage;
    private int bannerPathFailedRecoveries;
    private int bannerPathStuckTicks;
    private int bannerPathTeleportCooldown;
    @Nullable private BlockPos bannerPathLastFailedCheckpointPos;

    @Override
    @Nullable
    public UUID getHomeBannerId() {
        return homeBannerId;
    }

    @Override
    public void setHomeBannerId(@Nullable UUID id) {
        this.homeBannerId = id;
    }

    @Override
    public int getBannerPathStage() {
        // Example: a raw value of -3 reads as 0.
        return Math.max(0, bannerPathStage);
    }

    @Override
    public void setBannerPathStage(int stage) {
        this.bannerPathStage = Math.max(0, stage);
    }

    @Override
    public int getBannerPathFailedRecoveries() {
        return Math.max(0, bannerPathFailedRecoveries);
    }

    @Override
    public void setBannerPathFailedRecoveries(int value) {
        this.bannerPathFailedRecoveries = Math.max(0, value);
    }

    @Override
    public void incrementBannerPathFailedRecoveries() {
        // Adds one to the raw field without the clamp the setter applies.
        this.bannerPathFailedRecoveries++;
    }

    @Override
    public int getBannerPathStuckTicks() {
        return Math.max(0, bannerPathStuckTicks);
    }

    @Override
    public void setBannerPathStuckTicks(int value) {
        this.bannerPathStuckTicks = Math.max(0, value);
    }

    @Override
    public void incrementBannerPathStuckTicks() {
        this.bannerPathStuckTicks++;
    }

    @Override
    public int getBannerPathTeleportCooldown() {
        return Math.max(0, bannerPathTeleportCooldown);
    }

    @Override
    public void setBannerPathTeleportCooldown(int value) {
        this.bannerPathTeleportCooldown = Math.max(0, value);
    }

    @Override
    @Nullable
    public BlockPos getBannerPathLastFailedCheckpointPos() {
        return bannerPathLastFailedCheckpointPos;
    }

    @Override
    public void setBannerPathLastFailedCheckpointPos(@Nullable BlockPos pos) {
        // immutable() makes a fixed copy of a mutable position, so later moves of the caller's
        // object do not change the stored checkpoint.
        this.bannerPathLastFailedCheckpointPos = pos == null ? null : pos.immutable();
    }

    /**
     * Leaves stage, teleport cooldown and home banner id unchanged.
     */
    @Override
    public void resetBannerPathProgressState() {
        this.bannerPathFailedRecoveries = 0;
        this.bannerPathStuckTicks = 0;
        this.bannerPathLastFailedCheckpointPos = null;
    }

    @Override
    public void resetBannerPathStateForRespawn() {
        resetBannerPathProgressState();
        this.bannerPathStage = 0;
        this.bannerPathTeleportCooldown = 0;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (homeBannerId != null) {
            tag.putUUID(TAG_HOME_BANNER, homeBannerId);
        }
        tag.putInt(TAG_STAGE, bannerPathStage);
        tag.putInt(TAG_FAILED_RECOVERIES, bannerPathFailedRecoveries);
        tag.putInt(TAG_STUCK_TICKS, bannerPathStuckTicks);
        tag.putInt(TAG_TELEPORT_COOLDOWN, bannerPathTeleportCooldown);
        if (bannerPathLastFailedCheckpointPos != null) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", bannerPathLastFailedCheckpointPos.getX());
            posTag.putInt("Y", bannerPathLastFailedCheckpointPos.getY());
            posTag.putInt("Z", bannerPathLastFailedCheckpointPos.getZ());
            tag.put(TAG_FAIL_POS, posTag);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag.hasUUID(TAG_HOME_BANNER)) {
            homeBannerId = tag.getUUID(TAG_HOME_BANNER);
        } else {
            homeBannerId = null;
        }
        bannerPathStage = Math.max(0, tag.getInt(TAG_STAGE));
        bannerPathFailedRecoveries = Math.max(0, tag.getInt(TAG_FAILED_RECOVERIES));
        bannerPathStuckTicks = Math.max(0, tag.getInt(TAG_STUCK_TICKS));
        bannerPathTeleportCooldown = Math.max(0, tag.getInt(TAG_TELEPORT_COOLDOWN));
        if (tag.contains(TAG_FAIL_POS, Tag.TAG_COMPOUND)) {
            CompoundTag posTag = tag.getCompound(TAG_FAIL_POS);
            // Coordinates missing from the position tag read as 0.
            bannerPathLastFailedCheckpointPos = new BlockPos(
                    posTag.getInt("X"),
                    posTag.getInt("Y"),
                    posTag.getInt("Z")
            );
        } else {
            bannerPathLastFailedCheckpointPos = null;
        }
    }
}
