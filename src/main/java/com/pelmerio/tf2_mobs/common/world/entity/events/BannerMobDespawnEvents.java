/*
 * Stops mobs from despawning while they carry a home banner id. On Forge's allow-despawn check, a
 * non-merc mob whose TeamBannerPathAccess id is non-null gets DENY. Every other mob keeps the
 * default result.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "tf2_mobs",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class BannerMobDespawnEvents {
    private BannerMobDespawnEvents() {}

    @SubscribeEvent
    public static void onAllowDespawn(MobSpawnEvent.AllowDespawn event) {
        Mob mob = event.getEntity();
        if (mob == null) return;

        // Mercs return before the banner lookup, so their despawn result is left to the default
        // handling.
        if (mob instanceof MercEntity) {
            return;
        }

        UUID homeBannerId = TeamBannerPathAccess.getHomeBannerId(mob);
        if (homeBannerId != null) {
            event.setResult(Event.Result.DENY);
        }
    }
}
