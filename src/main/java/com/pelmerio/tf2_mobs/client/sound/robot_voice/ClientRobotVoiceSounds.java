/*
 * Turns a robot voice request into a RobotVoiceSoundInstance bound to an entity, starts it, and
 * hands it to RobotVoiceEffectManager so the ring-modulator effect can be attached once a channel
 * exists. play finds the entity by id in the current client level, while playLocal takes the
 * entity directly.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientRobotVoiceSounds {
    private ClientRobotVoiceSounds() {
    }

    /**
     * Drops the request silently when there is no client level, the id names no loaded entity, or
     * the sound id is not registered.
     */
    public static void play(
            int entityId,
            ResourceLocation soundId,
            SoundSource source,
            float volume,
            float pitch,
            long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;

        if (level == null) {
            return;
        }

        Entity entity = level.getEntity(entityId);

        if (entity == null) {
            return;
        }

        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(soundId);

        if (sound == null) {
            return;
        }

        RobotVoiceSoundInstance instance = new RobotVoiceSoundInstance(sound, source, volume, pitch, entity, seed);

        minecraft.getSoundManager().play(instance);
        // Tracking follows play; the effect manager then checks on later ticks for the channel
        // this instance was given.
        RobotVoiceEffectManager.track(instance);
    }

    public static void playLocal(Entity entity,
                                 ResourceLocation soundId,
                                 SoundSource source,
                                 float volume,
                                 float pitch,
                                 long seed) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(soundId);

        if (sound == null) {
            return;
        }

        RobotVoiceSoundInstance instance = new RobotVoiceSoundInstance(sound, source, volume, pitch, entity, seed);
        Minecraft.getInstance().getSoundManager().play(instance);
        RobotVoiceEffectManager.track(instance);
    }
}
