/*
 * Drives a dispenser's client-side sounds from clientTick, which is called once per client tick.
 * It keeps one ambient loop running while the dispenser operates, and it plays a one-shot
 * feed-start sound each time a new entity id joins the beam recipients. The state carried between
 * calls is the ambient loop instance, the level it started at and the previous tick's recipient
 * ids; stopAll clears all of it.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.client.beam.BeamSourceLike;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class DispenserSoundController<T extends MercEntity & DispenserLike & BeamSourceLike>
{
    private final T disp;

    @OnlyIn(Dist.CLIENT)
    @Nullable
    private DispenserAmbientLoopSound<T> ambientLoop;

    // Level the current ambient loop was started at
    @OnlyIn(Dist.CLIENT)
    private int ambientLoopLevel = -1;

    // Beam start one-shots, based on BeamSourceLike
    private final Set<Integer> prevRecipients = new HashSet<>();

    public DispenserSoundController(T disp) {
        this.disp = disp;
    }

    public void clientTick()
    {
        Minecraft mc = Minecraft.getInstance();
        SoundManager sm = mc.getSoundManager();

        // ---- AMBIENT LOOP ----
        boolean aliveOp = this.disp.isAlive() && !this.disp.isRemoved() && this.disp.getBuildLevel() >= 1;
        int lvl = this.disp.getBuildLevel();

        if (!aliveOp)
        {
            if (this.ambientLoop != null)
            {
                sm.stop(this.ambientLoop);
                this.ambientLoop = null;
            }
            this.ambientLoopLevel = -1;
        }
        else
        {
            // Restart when no loop exists, when the sound manager no longer plays it (for example
            // after the loop stopped itself on a level change), or when the level differs.
            // Example: going from level 1 to 2 leaves ambientLoopLevel at 1, which is not 2, so
            // the old loop is stopped and a new one is created with startLevel 2.
            boolean needRestart = (this.ambientLoop == null)
                    || !sm.isActive(this.ambientLoop)
                    || (this.ambientLoopLevel != lvl);

            if (needRestart)
            {
                // Stopping the old instance first keeps two ambient loops from overlapping.
                if (this.ambientLoop != null)
                    sm.stop(this.ambientLoop);

                this.ambientLoop = new DispenserAmbientLoopSound<>(this.disp);
                this.ambientLoopLevel = lvl;
                sm.play(this.ambientLoop);
            }
        }

        // ---- BEAM START ONE-SHOTS ----
        Set<Integer> now = this.disp.isBeamActiveClient()
                ? this.disp.getBeamRecipientIdsClient()
                : Collections.emptySet();

        // Example: previous {5} and now {5, 7} plays one sound for 7, and two new ids in one tick
        // play two sounds. An inactive beam gives an empty set, so reactivating the beam replays
        // the sound for every recipient.
        for (Integer id : now)
        {
            if (!this.prevRecipients.contains(id))
            {
                sm.play(new SimpleSoundInstance(
                        ModSounds.DISPENSER_FEED_START.get().getLocation(),
                        SoundSource.NEUTRAL,
                        0.40F,
                        1.0F,
                        this.disp.getRandom(),
                        false,
                        0,
                        SoundInstance.Attenuation.LINEAR,
                        (float) this.disp.getX(),
                        (float) this.disp.getY(),
                        (float) this.disp.getZ(),
                        false
                ));
            }
        }

        // Copies the ids into the controller's own set so the next tick compares against this
        // tick's snapshot.
        this.prevRecipients.clear();
        this.prevRecipients.addAll(now);
    }

    public void stopAll()
    {
        if (this.ambientLoop != null)
        {
            Minecraft mc = Minecraft.getInstance();
            SoundManager sm = mc.getSoundManager();
            sm.stop(this.ambientLoop);
            this.ambientLoop = null;
            this.ambientLoopLevel = -1;
        }

        this.prevRecipients.clear();
    }
}
