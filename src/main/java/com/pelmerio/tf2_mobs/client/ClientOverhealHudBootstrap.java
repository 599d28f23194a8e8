package com.pelmerio.tf2_mobs.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers Forge GUI render hooks on the client.
 */
@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientOverhealHudBootstrap {

    /**
     * These listeners go on the Forge game bus, while setup runs on the mod bus. Pre and Post must
     * both be registered, or the boosted absorption would never be restored.
     */
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // These are client-only hooks.
        MinecraftForge.EVENT_BUS.addListener(ClientOverhealHud::onRenderGuiPre);
        MinecraftForge.EVENT_BUS.addListener(ClientOverhealHud::onRenderGuiPost);
    }
}
