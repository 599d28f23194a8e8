package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the Uber effect state of living entities to the players tracking them.
 */
@Mod.EventBusSubscriber(modid = "tf2_mobs")
public final class UberEffectSyncEvents {

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an entity would otherwise miss an Uber effect applied
        // before it came into view, so its current state is sent once here.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getTarget() instanceof LivingEntity le)) return;

        MobEffectInstance inst = le.m_21124_(ModEffects.UBER.get());
        if (inst == null) return;

        sp.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(le.m_19879_(), inst));
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity le = event.getEntity();
        // Sync runs on the server side only; client-level events return early.
        if (le.m_9236_().f_46443_) return;

        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        if (inst.m_19544_() != ModEffects.UBER.get()) return;

        if (le.m_9236_() instanceof ServerLevel sl) {
            // The packet goes to the players tracking this entity, and to the entity itself when
            // it is a player.
            sl.m_7726_().m_8394_(le, new ClientboundUpdateMobEffectPacket(le.m_19879_(), inst));
        }
    }

        @SubscribeEvent
        public static void onEffectRemoved(MobEffectEvent.Remove event) {
                LivingEntity le = event.getEntity();
                if (le.m_9236_().f_46443_) return;

                MobEffectInstance inst = event.getEffectInstance();
                if (inst == null) return;
                if (inst.m_19544_() != ModEffects.UBER.get()) return;

                if (le.m_9236_() instanceof ServerLevel sl) {
                        // Removal and expiry send the same remove packet, since both end the
                        // effect; without them clients would keep showing Uber after it ends.
                        sl.m_7726_().m_8394_(le, new ClientboundRemoveMobEffectPacket(le.m_19879_(), inst.m_19544_()));
                }
        }

        @SubscribeEvent
        public static void onEffectExpired(MobEffectEvent.Expired event) {
                LivingEntity le = event.getEntity();
                if (le.m_9236_().f_46443_) return;

                MobEffectInstance inst = event.getEffectInstance();
                if (inst == null) return;
                if (inst.m_19544_() != ModEffects.UBER.get()) return;

                if (le.m_9236_() instanceof ServerLevel sl) {
                        sl.m_7726_().m_8394_(le, new ClientboundRemoveMobEffectPacket(le.m_19879_(), inst.m_19544_()));
                }
        }
}
