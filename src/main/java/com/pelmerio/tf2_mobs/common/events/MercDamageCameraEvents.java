/*
 * After damage is applied, this sends a camera packet to a server player who took a small hit from
 * a MercEntity, with fixed arguments 0.20 and 8. A hit counts only if the final damage is above 0
 * and below 2.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.client.camera.SmallMercDamageCameraPacket;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MercDamageCameraEvents {

    private MercDamageCameraEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();

        // Only server players can be sent the packet, which also skips other entities and
        // client-side copies.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        Entity source = event.getSource().getEntity();
        // This is the damage after reductions, so armor can push a larger hit below the threshold.
        float damage = event.getNewDamage();

        if (damage <= 0.0F) {
            return;
        }

        // Only small hits get the camera shake
        if (damage >= 2.0F) {
            return;
        }

        // Checks the causing entity, so a merc's projectiles also count when the source records
        // the merc as the cause.
        if (!(source instanceof MercEntity)) {
            return;
        }

        PacketDistributor.sendToPlayer(player, new SmallMercDamageCameraPacket(0.20F, 8));
    }
}
