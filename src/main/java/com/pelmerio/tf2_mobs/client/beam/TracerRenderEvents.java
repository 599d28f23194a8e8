/*
 * Routes client ticks and level-render events to either the new or the legacy tracer manager,
 * re-reading the config flag on every event.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.pelmerio.tf2_mobs.common.config.ModClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class TracerRenderEvents {
    private TracerRenderEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Only the selected manager is ticked, so tracers held by the other stop aging and
        // reappear unchanged if the flag is switched back.
        if (ModClientConfig.CLIENT.tracers.useNewTracerVisuals.get()) {
            TracerBeamManager.INSTANCE.clientTick();
            return;
        }
        LegacyTracerBeamManager.INSTANCE.clientTick();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (ModClientConfig.CLIENT.tracers.useNewTracerVisuals.get()) {
            TracerBeamManager.INSTANCE.render(event);
            return;
        }
        LegacyTracerBeamManager.INSTANCE.render(event);
    }
}
