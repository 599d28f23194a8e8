/*
 * Client-side listener that cancels drawing of any player whom CloakUtil reports as fully
 * invisible, so no part of that player's model is rendered.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "tf2_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class CloakClientEvents {

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private CloakClientEvents() {}

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (CloakUtil.isFullyInvisible(player)) {
            event.setCanceled(true);
        }
    }
}
