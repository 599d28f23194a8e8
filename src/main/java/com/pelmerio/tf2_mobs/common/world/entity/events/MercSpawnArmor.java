/*
 * Hooks mob spawn finalization so that every merc gets a chance at spawn armor; the helper decides
 * what, if anything, is equipped. All other entities are ignored.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.util.MercSpawnArmorHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MercSpawnArmor {

    private MercSpawnArmor() {

    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof MercEntity merc)) return;
        MercSpawnArmorHelper.tryApplySpawnArmor(merc);
    }
}
