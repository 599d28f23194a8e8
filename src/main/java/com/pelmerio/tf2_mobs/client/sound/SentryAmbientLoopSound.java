/*
 * Looping sentry ambient sound whose event depends on the build level at construction. Like the
 * dispenser loop, it stops itself when the sentry is removed or dead, drops below level 1, or
 * changes level. SentrySoundController then replaces it with an instance for the new level.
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
public class SentryAmbientLoopSound<T extends MercEntity & SentryLike>
        extends AbstractTickableSoundInstance {

    private final T sentry;
    private final int startLevel;

    public SentryAmbientLoopSound(T sentry) {
        super(pickSound(sentry), SoundSource.NEUTRAL, sentry.getRandom());
        this.sentry = sentry;

        this.startLevel = sentry.getBuildLevel();

        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;

        this.volume = 0.40F;
        this.pitch = 1.0F;

        this.updatePos();
    }

    private static SoundEvent pickSound(SentryLike s) {
        // Negative levels clamp to 0, and 0 or anything above 3 falls to the level 1 sound.
        // Example: level -1 becomes 0 and picks SENTRY_L1_AMBIENT, though tick stops such an
        // instance because the level is below 1.
        int lvl = Math.max(0, s.getBuildLevel());
        return switch (lvl) {
            case 1 -> ModSounds.SENTRY_L1_AMBIENT.get();
            case 2 -> ModSounds.SENTRY_L2_AMBIENT.get();
            case 3 -> ModSounds.SENTRY_L3_AMBIENT.get();
            default -> ModSounds.SENTRY_L1_AMBIENT.get();
        };
    }

    @Override
    public void tick() {
        if (this.sentry.isRemoved()
                || !this.sentry.isAlive()
                || this.sentry.getBuildLevel() < 1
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
