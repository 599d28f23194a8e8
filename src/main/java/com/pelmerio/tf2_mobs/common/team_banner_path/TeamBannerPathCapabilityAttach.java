/*
 * Attaches a fresh TeamBannerPathProvider, under TeamBannerPathProvider.KEY, to each living entity
 * when Forge gathers capabilities. Entities that are not living get nothing.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "tf2_mobs",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class TeamBannerPathCapabilityAttach {
    private TeamBannerPathCapabilityAttach() {}

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        Entity e = event.getObject();
        if (!(e instanceof LivingEntity living)) {
            return;
        }

        // MercEntity instances are skipped, so lookups of the banner path capability on a merc
        // return nothing.
        if (living instanceof MercEntity) {
            return;
        }

        event.addCapability(TeamBannerPathProvider.KEY, new TeamBannerPathProvider());
    }
}
