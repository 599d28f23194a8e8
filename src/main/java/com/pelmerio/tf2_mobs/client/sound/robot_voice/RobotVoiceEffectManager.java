/*
 * Routes robot voice sounds through an OpenAL EFX ring modulator. track queues each
 * RobotVoiceSound instance, and tick, given the sound engine, looks up each queued instance's
 * channel. Once a channel exists, its source gets an auxiliary send into one shared effect slot,
 * through a per-source filter whose gain falls off with camera distance. The slot and effect are
 * created lazily on first use and stay in static state until destroy releases them and every
 * filter.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import com.mojang.blaze3d.audio.Channel;
import com.pelmerio.tf2_mobs.mixin.client.ChannelAccessor;
import com.pelmerio.tf2_mobs.mixin.client.SoundEngineAccessor;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.EXTEfx;

@OnlyIn(Dist.CLIENT)
public final class RobotVoiceEffectManager {
    /**
     * A pending instance is queued at 0 and dropped on its 20th tick without a channel.
     */
    private static final int FULL_ATTEMPTS = 20;

    /**
     * Identity-keyed so each instance is tracked separately even if two compare equal; values
     * count ticks spent waiting.
     */
    private static final IdentityHashMap<SoundInstance, Integer> PENDING = new IdentityHashMap<>();
    /**
     * Maps each OpenAL source id to the filter attached to its send, so an older filter can be
     * deleted when that source is reused.
     */
    private static final Map<Integer, Integer> ACTIVE_FILTERS = new HashMap<>();

    /**
     * initialized records that setup was attempted; available records whether it succeeded.
     */
    private static boolean initialized;
    private static boolean available;

    private static int ringEffect;
    private static int auxSlot;

    // Tune these:
    private static final float RING_FREQUENCY = 150.0F;
    private static final float RING_HIGHPASS_CUTOFF = 1300.0F;

    private RobotVoiceEffectManager() {}

    public static synchronized void track(SoundInstance instance) {
        if (!(instance instanceof RobotVoiceSound)) {
            return;
        }

        PENDING.put(instance, 0);
    }

    public static synchronized void tick(SoundEngine engine) {
        if (PENDING.isEmpty()) {
            return;
        }

        var channels = ((SoundEngineAccessor) engine).tf2_mobs$getInstanceToChannel();

        Iterator<Map.Entry<SoundInstance, Integer>> iterator = PENDING.entrySet().iterator();

        while (iterator.hasNext()) {
            var entry = iterator.next();
            SoundInstance instance = entry.getKey();
            var handle = channels.get(instance);

            // Once a channel is found, the work goes through its handle and the instance leaves
            // the queue, whether or not applyToChannel then attaches anything.
            if (handle != null) {
                handle.execute(channel -> applyToChannel(channel, instance));
                iterator.remove();
                continue;
            }

            int attempts = entry.getValue() + 1;

            if (attempts >= FULL_ATTEMPTS) {
                iterator.remove();
                continue;
            }

            entry.setValue(attempts);
        }
    }

    private static void applyToChannel(Channel channel, SoundInstance instance) {
        if (!ensureInitialized()) {
            return;
        }

        int source = ((ChannelAccessor) channel).tf2_mobs$getSource();

        // A non-positive id means there is no OpenAL source to configure.
        if (source <= 0) {
            return;
        }

        /*
         * Per-instance send into the ring-modulator slot, scaled by
         * distance from the camera.
         */
        float gain = distanceGain(instance, 48.0f);

        // At 43.2 blocks or more from the camera the gain is 0, so no send or filter is set up.
        // The gain is computed only this once, not again as the sound moves.
        if (gain <= 0.0f) {
            return;
        }

        // A lowpass filter with high-frequency gain 1 acts as a plain volume scale on the send,
        // not as a frequency cut.
        int filter = createSendGainFilter(gain);

        // Connects auxiliary send 0 of the source to the ring-modulator slot through the filter.
        AL11.alSource3i(
                source,
                EXTEfx.AL_AUXILIARY_SEND_FILTER,
                auxSlot,
                0,
                filter
        );

        Integer oldFilter = ACTIVE_FILTERS.put(source, filter);

        // When a source id is reused for a new voice, the filter left from the earlier voice is
        // freed here; deletion errors are ignored.
        if (oldFilter != null && oldFilter != filter) {
            try {
                EXTEfx.alDeleteFilters(oldFilter);
            } catch (Throwable ignored) {
            }
        }
    }

    private static int createSendGainFilter(float gain) {
        int filter = EXTEfx.alGenFilters();

        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);

        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, Mth.clamp(gain, 0.0f, 1.0f));
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 1.0f);

        return filter;
    }

    private static float distanceGain(SoundInstance instance, float maxDistance) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();

        if (camera == null) {
            return 1.0f;
        }

        double dx = instance.getX() - camera.getX();
        double dy = instance.getY() - camera.getY();
        double dz = instance.getZ() - camera.getZ();

        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        if (distance >= maxDistance) {
            return 0.0f;
        }

        // With maxDistance 48, a voice 12 blocks away gives t 0.25 and gain 1 - 0.35 = 0.65. Even
        // at distance 0 the gain is only 0.9, and from t 0.9 upward it clamps to 0.
        float t = (float) (distance / maxDistance);

        /*
         * Linear falloff, offset down by 0.1.
         */
        return Mth.clamp(1.0f - (t + 0.10f), 0.0f, 1.0f);
    }

    private static boolean ensureInitialized() {
        if (initialized) {
            return available;
        }

        // Set before trying, so a failed setup is not retried for every sound; only destroy clears
        // it.
        initialized = true;

        try {
            // Without the EFX extension no effect is set up and voices play unprocessed.
            if (!AL.getCapabilities().ALC_EXT_EFX) {
                available = false;
                return false;
            }

            auxSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            ringEffect = EXTEfx.alGenEffects();

            EXTEfx.alEffecti(
                    ringEffect,
                    EXTEfx.AL_EFFECT_TYPE,
                    EXTEfx.AL_EFFECT_RING_MODULATOR
            );

            EXTEfx.alEffectf(
                    ringEffect,
                    EXTEfx.AL_RING_MODULATOR_FREQUENCY,
                    RING_FREQUENCY
            );

            EXTEfx.alEffectf(
                    ringEffect,
                    EXTEfx.AL_RING_MODULATOR_HIGHPASS_CUTOFF,
                    RING_HIGHPASS_CUTOFF
            );

            EXTEfx.alEffecti(
                    ringEffect,
                    EXTEfx.AL_RING_MODULATOR_WAVEFORM,
                    EXTEfx.AL_RING_MODULATOR_SINUSOID
            );

            EXTEfx.alAuxiliaryEffectSloti(
                    auxSlot,
                    EXTEfx.AL_EFFECTSLOT_EFFECT,
                    ringEffect
            );

            available = true;
            return true;
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    private static void cleanupFilters() {
        Iterator<Map.Entry<Integer, Integer>> iterator = ACTIVE_FILTERS.entrySet().iterator();

        while (iterator.hasNext()) {
            var entry = iterator.next();

            try {
                EXTEfx.alDeleteFilters(entry.getValue());
            } catch (Throwable ignored) {
            }

            iterator.remove();
        }
    }

    public static synchronized void destroy() {
        PENDING.clear();

        if (!initialized) {
            return;
        }

        try {
            if (auxSlot != 0) {
                // Detaches the effect from the slot before deleting both.
                EXTEfx.alAuxiliaryEffectSloti(auxSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, 0);
                EXTEfx.alDeleteAuxiliaryEffectSlots(auxSlot);
            }

            if (ringEffect != 0) {
                EXTEfx.alDeleteEffects(ringEffect);
            }
        } catch (Throwable ignored) {
        }

        cleanupFilters();

        // Resetting these lets the next applied voice set the effect up again.
        ringEffect = 0;
        auxSlot = 0;
        initialized = false;
        available = false;
    }
}
