/*
 * General sound that tracks any entity's position every tick and stops once the entity is dead or
 * removed; looping, volume, pitch and source are left to the caller.
 */
package com.pelmerio.tf2_mobs.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class FollowEntitySound extends AbstractTickableSoundInstance {
    private final Entity entity;

    public FollowEntitySound(
            Entity entity,
            SoundEvent sound,
            SoundSource source,
            float volume,
            float pitch,
            boolean loop
    ) {
        // Each instance gets its own new RandomSource rather than the entity's.
        super(sound, source, RandomSource.create());
        this.entity = entity;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = loop;
        this.delay = 0;

        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    @Override
    public void tick() {
        if (this.entity == null || !this.entity.isAlive() || this.entity.isRemoved()) {
            stopNow();
            return;
        }

        this.x = this.entity.getX();
        this.y = this.entity.getY();
        this.z = this.entity.getZ();
    }

    /**
     * Public wrapper so code outside the class can end the sound, since stop() itself is protected
     * in the base class.
     */
    public void stopNow() {
        this.stop();
    }
}
