/*
 * Each provider owns one TeamBannerPathHolder for one entity. getCapability hands out the holder
 * only for BANNER_PATH_CAP and an empty optional for any other capability, whatever the side.
 * Saving and loading go straight to the holder's own NBT methods.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TeamBannerPathProvider implements ICapabilitySerializable<CompoundTag> {
    public static final ResourceLocation KEY = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "team_banner_path");

    private final TeamBannerPathHolder holder = new TeamBannerPathHolder();
    /**
     * Wraps the same holder on every lookup, so data written through the capability is the data
     * that serializeNBT later saves.
     */
    private final LazyOptional<ITeamBannerPathHolder> optional = LazyOptional.of(() -> holder);

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        return TeamBannerPathData.BANNER_PATH_CAP.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return holder.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        holder.deserializeNBT(nbt);
    }
}
