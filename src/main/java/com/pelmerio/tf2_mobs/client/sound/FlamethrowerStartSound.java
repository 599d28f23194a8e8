/*
 * Non-looping flamethrower start sound positioned on a pyro. It plays through once unless tick
 * cuts it short because the pyro is removed or dead, leaves the primary slot, or stops firing on
 * the client.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class FlamethrowerStartSound extends AbstractTickableSoundInstance
{
    private final AbstractPyroEntity pyro;

    public FlamethrowerStartSound(AbstractPyroEntity pyro) {
        super(pyro.flamethrowerStartSoundClient(), SoundSource.NEUTRAL, pyro.getRandom());
        this.pyro = pyro;

        this.looping = false;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.volume = 2.0F;
        this.pitch = 1.0F;

        this.updatePos();
    }

    @Override
    public void tick() {
        if (this.pyro.isRemoved() || !this.pyro.isAlive()) {
            this.stop();
            return;
        }

        // Either condition alone ends the start sound, so a quick tap of fire cuts it off instead
        // of letting it finish.
        if (this.pyro.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY || !this.pyro.isFiringActiveClient()) {
            this.stop();
            return;
        }

        this.updatePos();
    }

    private void updatePos() {
        x = pyro.getX();
        y = pyro.getY();
        z = pyro.getZ();
    }
}
