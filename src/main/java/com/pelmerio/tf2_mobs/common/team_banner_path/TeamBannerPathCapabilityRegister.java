/*
 * Registers ITeamBannerPathHolder as a capability type on the mod event bus, so the token handle
 * in TeamBannerPathData can resolve to it.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "tf2_mobs",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class TeamBannerPathCapabilityRegister {
    private TeamBannerPathCapabilityRegister() {}

    @SubscribeEvent
    public static void registerCaps(RegisterCapabilitiesEvent event) {
        event.register(ITeamBannerPathHolder.class);
    }
}
