/*
 * Plays a robot voice line on the client without a server round trip, working out the pitch and a
 * seed locally before delegating to ClientRobotVoiceSounds.playLocal.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotMercEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RobotVoiceClientHooks {
    private RobotVoiceClientHooks() {
    }

    /**
     * Plays a robot voice line locally on the client.
     *
     * The seed is derived from the entity's UUID, tick count and id.
     */
    public static void playLocalRobotVoice(Entity entity, SoundEvent sound, SoundSource source, float volume,
                                           float basePitch) {
        // Only client-side levels play anything here.
        if (!entity.level().isClientSide) {
            return;
        }

        ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        if (id == null) {
            return;
        }

        float pitch = basePitch;

        if (entity instanceof RobotMercEntity robot) {
            // Robot mercs scale the base pitch by their own multiplier; other entities keep the
            // base pitch.
            pitch *= robot.robotVoicePitchMultiplier();
        }

        // XOR of both UUID halves with tick count and entity id; with the other terms fixed, each
        // tick count gives a different seed for the same entity.
        long seed = entity.getUUID().getMostSignificantBits()
                ^ entity.getUUID().getLeastSignificantBits()
                ^ entity.tickCount
                ^ entity.getId();

        ClientRobotVoiceSounds.playLocal(entity, id, source, volume, pitch, seed);
    }
}
