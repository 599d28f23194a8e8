/*
 * Plays the dispenser's ambient loop at the entity's position and ends it itself once the entity
 * is removed or dead, drops below level 1, or reaches a build level other than the one it began
 * at. DispenserSoundController then creates a fresh instance for the new level.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DispenserAmbientLoopSound<T extends MercEntity & DispenserLike>
        extends AbstractTickableSoundInstance {

    private final T disp;
    /**
     * Build level captured at construction; tick compares against it to detect an upgrade or
     * downgrade.
     */
    private final int startLevel;

    public DispenserAmbientLoopSound(T disp) {
        super(ModSounds.DISPENSER_AMBIENT_LOOP.get(), SoundSource.NEUTRAL, disp.getRandom());
        this.disp = disp;
        this.startLevel = disp.getBuildLevel();

        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;

        this.volume = 0.30F;
        this.pitch = 1.0F;

        // Sets the position before the first play so the channel opens at the dispenser rather
        // than at the coordinate fields' zero default.
        this.updatePos();
    }

    @Override
    public void tick() {
        if (this.disp.isRemoved()
                || !this.disp.isAlive()
                || this.disp.getBuildLevel() < 1
                || this.disp.getBuildLevel() != this.startLevel) {
            this.stop();
            return;
        }

        this.updatePos();
    }

    private void updatePos() {
        this.x = this.disp.getX();
        this.y = this.disp.getY();
        this.z = this.disp.getZ();
    }
}
