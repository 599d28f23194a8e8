/*
 * Keeps one client-wide camera multiplier in static state that damage effects set and the client
 * tick clears. trigger lowers the multiplier only when no effect is running or the new value is
 * smaller, and it extends the remaining ticks. Each client tick counts down once and restores 1 at
 * zero.
 */
package com.pelmerio.tf2_mobs.client.camera;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side camera multiplier set by merc damage; it resets to 1 once its duration runs out.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class MercDamageCameraState {

    private static int ticks = 0;
    private static float multiplier = 1.0F;

    private MercDamageCameraState() {
    }

    public static void trigger(float newMultiplier, int durationTicks) {
        final float clamped = Mth.clamp(newMultiplier, 0.0F, 1.0F);
        final int clampedDuration = Math.max(1, durationTicks);

        // While an effect runs, the smaller multiplier wins. For example, with 0.5 active,
        // trigger(0.8, 10) keeps 0.5, and ticks becomes max(remaining, 10).
        if (ticks <= 0 || clamped < multiplier) {
            multiplier = clamped;
        }

        ticks = Math.max(ticks, clampedDuration);
    }

    public static float multiplier() {
        return ticks > 0 ? multiplier : 1.0F;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    public static void tick() {
        if (ticks <= 0) {
            return;
        }

        ticks--;
        if (ticks <= 0) {
            ticks = 0;
            multiplier = 1.0F;
        }
    }
}
