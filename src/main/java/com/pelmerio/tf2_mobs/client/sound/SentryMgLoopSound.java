/*
 * Looping sentry gun sound, its event picked by build level, that follows the sentry. It lasts
 * only while the sentry is alive, at level 1 or more, firing on the client with the primary slot
 * active, and still at its starting level. Once stopped it does not restart itself; a new instance
 * must be played.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SentryMgLoopSound<T extends MercEntity & SentryLike>
        extends AbstractTickableSoundInstance {

    private final T sentry;
    private final int startLevel;

    public SentryMgLoopSound(T sentry) {
        super(pickSound(sentry), SoundSource.NEUTRAL, sentry.getRandom());
        this.sentry = sentry;

        // When the build level changes, this instance stops itself on the next tick.
        this.startLevel = sentry.getBuildLevel();

        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.volume = 2.0F;
        this.pitch = 1.0F;

        this.updatePos();
    }

    private static SoundEvent pickSound(SentryLike s) {
        // Same mapping as the ambient loop: values below 0 clamp to 0, and 0 or anything above 3
        // uses the level 1 loop. Example: level 5 picks SENTRY_L1_MG_LOOP.
        int lvl = Math.max(0, s.getBuildLevel());
        return switch (lvl) {
            case 1 -> ModSounds.SENTRY_L1_MG_LOOP.get();
            case 2 -> ModSounds.SENTRY_L2_MG_LOOP.get();
            case 3 -> ModSounds.SENTRY_L3_MG_LOOP.get();
            default -> ModSounds.SENTRY_L1_MG_LOOP.get();
        };
    }

    @Override
    public void tick() {
        // Any one failing condition stops the loop. The level comparison ends it on an upgrade, so
        // a new instance is needed to play the new level's sound.
        if (this.sentry.isRemoved()
                || !this.sentry.isAlive()
                || this.sentry.getBuildLevel() < 1
                || !this.sentry.isFiringActiveClient()
                || this.sentry.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY
                || this.sentry.getBuildLevel() != this.startLevel) {
            this.stop();
            return;
        }

        this.updatePos();
    }

    private void updatePos() {
        this.x = this.sentry.getX();
        this.y = this.sentry.getY();
        this.z = this.sentry.getZ();
    }
}
