/*
 * Looping minigun sounds for a merc, in two kinds: SPIN for the wind-up or revved state and FIRE
 * while shooting. The sound event is picked once at construction from the kind, the crit flag and,
 * for heavies, the primary weapon read on the client. After that, tick only decides when the
 * instance ends and keeps it on the merc's position. The two kinds stop under opposite firing
 * states, so a spin loop gives way once firing starts.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MinigunLoopSound extends AbstractTickableSoundInstance {

    public enum Kind {
        SPIN,
        FIRE
    }

    private final MercEntity merc;
    private final Kind kind;
    private final boolean crit;

    public MinigunLoopSound(MercEntity merc, Kind kind, boolean crit) {
        super(pickSound(merc, kind, crit), SoundSource.NEUTRAL, merc.getRandom());
        this.merc = merc;
        this.kind = kind;
        this.crit = crit;

        this.looping = true;
        this.delay = 0;

        this.attenuation = SoundInstance.Attenuation.LINEAR;

        this.volume = 2.0F;
        this.pitch = 1.0F;

        this.updatePos();
    }

    /**
     * Crit flag fixed at construction; the chosen sound does not follow later crit changes.
     */
    public boolean isCrit() {
        return this.crit;
    }

    public Kind getKind() {
        return this.kind;
    }

    @Override
    public void tick() {
        if (this.merc.isRemoved() || !this.merc.isAlive()) {
            this.stop();
            return;
        }

        // Position is updated before the slot check, so even a tick that stops the sound moves it
        // first.
        this.updatePos();

        if (this.merc.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) {
            this.stop();
            return;
        }

        // A FIRE loop only needs firing to continue and skips the spin checks below.
        if (this.kind == Kind.FIRE) {
            if (!this.merc.isFiringActiveClient()) this.stop();
            return;
        }

        // SPIN
        if (!canPlaySpinLoop(this.merc)) {
            this.stop();
            return;
        }

        // Spin plays while warming up or revved up, but not during firing, so it does not overlap
        // a FIRE loop. Non-heavy mercs are never revved here, so their spin lasts only while they
        // are warming up.
        boolean wantSpin = this.merc.isWarmingUpClient() || isRevvedUpClient(this.merc);
        if (!wantSpin || this.merc.isFiringActiveClient()) {
            this.stop();
        }
    }

    private void updatePos() {
        this.x = this.merc.getX();
        this.y = this.merc.getY();
        this.z = this.merc.getZ();
    }

    /**
     * A Tomislav SPIN instance still resolves to MINIGUN_SPIN in pickHeavySound; this check makes
     * tick stop it.
     */
    private static boolean canPlaySpinLoop(MercEntity merc) {
        // Tomislav has no spin loop
        if (merc instanceof AbstractHeavyEntity heavy) {
            return heavy.getPrimaryWeaponClient() != AbstractHeavyEntity.HeavyPrimaryWeapon.TOMISLAV;
        }
        return true;
    }

    private static SoundEvent pickSound(MercEntity merc, Kind kind, boolean crit) {
        if (merc instanceof AbstractHeavyEntity heavy) {
            return pickHeavySound(heavy, kind, crit);
        }

        // Non-heavy fallback
        return switch (kind) {
            case SPIN -> ModSounds.MINIGUN_SPIN.get();
            case FIRE -> crit ? ModSounds.MINIGUN_FIRE_CRIT.get() : ModSounds.MINIGUN_FIRE.get();
        };
    }

    private static SoundEvent pickHeavySound(AbstractHeavyEntity heavy, Kind kind, boolean crit) {
        // The switch has no default, so it compiles only while it covers every HeavyPrimaryWeapon
        // constant. A new weapon needs a case here with both kinds.
        return switch (heavy.getPrimaryWeaponClient()) {

            case TOMISLAV -> switch (kind) {
                case SPIN -> ModSounds.MINIGUN_SPIN.get();
                case FIRE -> crit
                        ? ModSounds.TOMISLAV_FIRE_CRIT.get()
                        : ModSounds.TOMISLAV_FIRE.get();
            };

            case NATASCHA -> switch (kind) {
                case SPIN -> ModSounds.NATASCHA_SPIN.get();
                case FIRE -> crit
                        ? ModSounds.NATASCHA_FIRE_CRIT.get()
                        : ModSounds.NATASCHA_FIRE.get();
            };

            case HUO_LONG_HEATER -> switch (kind) {
                case SPIN -> ModSounds.HUO_LONG_SPIN.get();
                case FIRE -> crit
                        ? ModSounds.HUO_LONG_FIRE_CRIT.get()
                        : ModSounds.HUO_LONG_FIRE.get();
            };

            case MINIGUN -> switch (kind) {
                case SPIN -> ModSounds.MINIGUN_SPIN.get();
                case FIRE -> crit
                        ? ModSounds.MINIGUN_FIRE_CRIT.get()
                        : ModSounds.MINIGUN_FIRE.get();
            };
        };
    }

    private static boolean isRevvedUpClient(MercEntity merc) {
        if (merc instanceof AbstractHeavyEntity heavy) {
            return heavy.isRevvedUpClient();
        }
        return false;
    }
}
