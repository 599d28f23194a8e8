package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.util.MercSpawnArmorHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tries to apply spawn armor to mercenaries when their spawn is finalized;
 * {@link MercSpawnArmorHelper} decides whether armor is applied.
 */
@Mod.EventBusSubscriber(modid = "tf2_mobs")
public final class MercSpawnArmorEvents {

    private MercSpawnArmorEvents() {
    }

    /**
     * Only the merc check is done here; MercSpawnArmorHelper decides whether armor is actually
     * applied.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (event.getEntity() instanceof MercEntity merc) {
            MercSpawnArmorHelper.tryApplySpawnArmor(merc);
        }
    }
}
