/*
 * Provides a sound instance that follows an entity and is marked as a RobotVoiceSound, so
 * RobotVoiceEffectManager.track accepts it.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RobotVoiceSoundInstance extends EntityBoundSoundInstance implements RobotVoiceSound {
    public RobotVoiceSoundInstance(SoundEvent sound,
                                   SoundSource source,
                                   float volume,
                                   float pitch,
                                   Entity entity,
                                   long seed) {
        super(sound, source, volume, pitch, entity, seed);
    }

    /**
     * Forces linear attenuation; isRelative below keeps the position in world coordinates rather
     * than relative to the listener.
     */
    @Override
    public SoundInstance.Attenuation getAttenuation() {
        return SoundInstance.Attenuation.LINEAR;
    }

    @Override
    public boolean isRelative() {
        return false;
    }
}
