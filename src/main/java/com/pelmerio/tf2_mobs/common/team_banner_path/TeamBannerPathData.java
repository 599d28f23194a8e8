/*
 * Holds the shared capability handle for ITeamBannerPathHolder. TeamBannerPathProvider compares
 * each requested capability against this handle.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class TeamBannerPathData {
    private TeamBannerPathData() {}

    public static final Capability<ITeamBannerPathHolder> BANNER_PATH_CAP =
            CapabilityManager.get(new CapabilityToken<>() {});
}
