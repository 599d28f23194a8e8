/*
 * Looping flamethrower sound that follows a pyro. It stops itself when asked through requestStop,
 * when the pyro is removed or dead, when the primary slot is no longer active, or when client-side
 * firing ends. The normal or crit sound is chosen once in the constructor, so a change of crit
 * state needs a new instance.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class FlamethrowerLoopSound extends AbstractTickableSoundInstance
{
    private final AbstractPyroEntity pyro;
    private final boolean crit;

    private boolean externallyStopped = false;

    public FlamethrowerLoopSound(AbstractPyroEntity pyro, boolean crit) {
        super(pyro.flamethrowerLoopSoundClient(crit), SoundSource.NEUTRAL, pyro.getRandom());
        this.pyro = pyro;
        this.crit = crit;

        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;

        this.volume = 2.0F;
        this.pitch = 1.0F;

        this.updatePos();
    }

    /**
     * Only sets a flag; the actual stop happens on the next tick, before any other check runs.
     */
    public void requestStop() {
        this.externallyStopped = true;
    }

    @Override
    public void tick() {
        if (this.externallyStopped) {
            this.stop();
            return;
        }

        if (this.pyro.isRemoved() || !this.pyro.isAlive()) {
            this.stop();
            return;
        }

        if (this.pyro.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) {
            this.stop();
            return;
        }

        if (!this.pyro.isFiringActiveClient()) {
            this.stop();
            return;
        }

        this.updatePos();
    }

    private void updatePos() {
        this.x = this.pyro.getX();
        this.y = this.pyro.getY();
        this.z = this.pyro.getZ();
    }
}
