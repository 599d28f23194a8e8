package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CloakClientEvents {

    private CloakClientEvents() {}

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Cancelling the pre-render event skips drawing the whole player model for this frame.
        if (CloakUtil.isFullyInvisible(player)) {
            event.setCanceled(true);
        }
    }
}
