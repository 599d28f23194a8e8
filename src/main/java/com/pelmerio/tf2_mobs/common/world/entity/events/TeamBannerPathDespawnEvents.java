/*
 * Keeps non-merc mobs that have a home banner from despawning naturally. Mercs are skipped and
 * keep the default despawn rule.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamBannerPathDespawnEvents {

    private TeamBannerPathDespawnEvents() {}

    @SubscribeEvent
    public static void onMobDespawn(MobDespawnEvent event) {
        Mob mob = event.getEntity();
        if (mob instanceof MercEntity) {
            return;
        }

        // A non-null home banner ID marks the mob as tied to a banner path, so its despawn is
        // denied. Other mobs fall through to the default result.
        if (TeamBannerPathAccess.getHomeBannerId(mob) != null) {
            event.setResult(MobDespawnEvent.Result.DENY);
        }
    }
}
