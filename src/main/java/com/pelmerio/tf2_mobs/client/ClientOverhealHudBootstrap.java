package com.pelmerio.tf2_mobs.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the GUI render hooks on the client.
 */
@EventBusSubscriber(modid = "tf2_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientOverhealHudBootstrap {

    /**
     * These listeners go on the NeoForge game bus, while setup runs on the mod bus. Pre and Post
     * must both be registered, or the boosted absorption would never be restored.
     */
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // These are client-only hooks.
        NeoForge.EVENT_BUS.addListener(ClientOverhealHud::onRenderGuiPre);
        NeoForge.EVENT_BUS.addListener(ClientOverhealHud::onRenderGuiPost);
    }
}
