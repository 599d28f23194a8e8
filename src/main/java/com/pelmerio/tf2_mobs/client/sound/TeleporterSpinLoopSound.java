/*
 * Plays a looping teleporter spin sound that follows the teleporter and stops itself once the
 * teleporter is gone, leaves visual state 2, or changes build level. The sound is chosen once from
 * the build level at construction, so a new level needs a new instance.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TeleporterSpinLoopSound<T extends AbstractTeleporterEntity> extends AbstractTickableSoundInstance {

    private final T tele;
    private final int startLevel;

    public TeleporterSpinLoopSound(T tele) {
        super(pickSound(tele), SoundSource.NEUTRAL, tele.getRandom());
        this.tele = tele;
        this.startLevel = Math.max(0, tele.getBuildLevel());

        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.volume = 0.4f;
        this.pitch = 1.0f;

        // Sets the position before the first tick so playback starts at the teleporter rather than
        // at 0,0,0.
        updatePos();
    }

    private static SoundEvent pickSound(AbstractTeleporterEntity t) {
        int lvl = Math.max(0, t.getBuildLevel());
        // Levels 1 to 3 each get their own spin sound; 0 (including clamped negatives) and
        // anything above 3 fall back to the first.
        return switch (lvl) {
            case 1 -> ModSounds.TELEPORTER_SPIN1.get();
            case 2 -> ModSounds.TELEPORTER_SPIN2.get();
            case 3 -> ModSounds.TELEPORTER_SPIN3.get();
            default -> ModSounds.TELEPORTER_SPIN1.get();
        };
    }

    @Override
    public void tick() {
        if (tele.isRemoved() || !tele.isAlive()) {
            stop();
            return;
        }
        int lvl = tele.getBuildLevel();
        // Comparing with startLevel ends this instance on any upgrade or downgrade, because its
        // sound was picked for the old level.
        if (lvl < 1 || lvl != startLevel) {
            stop();
            return;
        }
        // visual state 2 is the producing state
        if (tele.getVisualState() != 2) {
            stop();
            return;
        }
        updatePos();
    }

    private void updatePos() {
        this.x = tele.getX();
        this.y = tele.getY();
        this.z = tele.getZ();
    }
}
