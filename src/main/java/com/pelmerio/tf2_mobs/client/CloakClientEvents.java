/*
 * Cancels the render of any player that CloakUtil reports as fully invisible, so no part of the
 * player model is drawn that frame.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class CloakClientEvents {
    private CloakClientEvents() {}

    // Cancel vanilla player rendering while fully invisible.
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // The event fires for each player rendered, including other players and the local player
        // in third person.
        Player p = event.getEntity();

        if (CloakUtil.isFullyInvisible(p)) {
            event.setCanceled(true);
        }
    }
}
