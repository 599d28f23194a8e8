/*
 * Listens to the post-tick of every entity on the client bus and, for mercs in a client-side
 * level, runs the tracer pacing in MercTracerClientUtil once per tick.
 */
package com.pelmerio.tf2_mobs.client.util;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class MercTracerClientEvents {

    private MercTracerClientEvents() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof MercEntity merc)) {
            return;
        }

        // An integrated server ticks its own server-level entities in the same process, so this
        // check keeps tracers to the client copy of each merc.
        if (!merc.level().isClientSide) {
            return;
        }

        MercTracerClientUtil.tick(merc);
    }
}
