/*
 * Server-side handlers keep clients' view of the Uber effect on living entities current. When a
 * player starts tracking an entity that already has Uber, only that player gets an update packet.
 * When Uber is added, removed or expires on the server, the matching update or remove packet goes
 * through the level's chunk source to the entity's trackers. Every handler ignores effects other
 * than Uber.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sends the Uber effect state of living entities to the players tracking them.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class UberEffectSyncEvents {

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server players have a connection to send on, and only living targets carry effects.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getTarget() instanceof LivingEntity le)) return;

        MobEffectInstance inst = le.getEffect(ModEffects.UBER);
        // A tracked entity without Uber has nothing to sync.
        if (inst == null) return;

        // This goes only to the new tracker, because players already tracking the entity were sent
        // the packet when the effect was added.
        sp.connection.send(new ClientboundUpdateMobEffectPacket(le.getId(), inst, false));
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity le = event.getEntity();
        // Client-side events are skipped because the packets come from the server.
        if (le.level().isClientSide) return;

        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        if (!inst.is(ModEffects.UBER)) return;

        // broadcastAndSend belongs to the server chunk source, so this cast must succeed before
        // anything is sent.
        if (le.level() instanceof ServerLevel sl) {
            sl.getChunkSource().broadcastAndSend(le, new ClientboundUpdateMobEffectPacket(le.getId(), inst, false));
        }
    }

        @SubscribeEvent
        public static void onEffectRemoved(MobEffectEvent.Remove event) {
                LivingEntity le = event.getEntity();
                if (le.level().isClientSide) return;

                MobEffectInstance inst = event.getEffectInstance();
                // The event may carry no instance, so null is checked before the Uber test.
                if (inst == null) return;
                if (!inst.is(ModEffects.UBER)) return;

                if (le.level() instanceof ServerLevel sl) {
                        // Removal and expiry send the same packet, so the client clears Uber
                        // whether it ended early or ran out.
                        sl.getChunkSource().broadcastAndSend(le, new ClientboundRemoveMobEffectPacket(le.getId(), inst.getEffect()));
                }
        }

        @SubscribeEvent
        public static void onEffectExpired(MobEffectEvent.Expired event) {
                LivingEntity le = event.getEntity();
                if (le.level().isClientSide) return;

                MobEffectInstance inst = event.getEffectInstance();
                if (inst == null) return;
                if (!inst.is(ModEffects.UBER)) return;

                if (le.level() instanceof ServerLevel sl) {
                        sl.getChunkSource().broadcastAndSend(le, new ClientboundRemoveMobEffectPacket(le.getId(), inst.getEffect()));
                }
        }
}
