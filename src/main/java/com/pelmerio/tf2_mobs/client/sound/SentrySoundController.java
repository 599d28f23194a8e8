/*
 * Keeps one ambient loop playing for a sentry on the client while it is alive, present and at
 * build level 1 or higher. The loop is replaced whenever it has ended or the build level has
 * changed. clientTick must be called each client tick to do this, and stopAll ends the loop.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class SentrySoundController<T extends MercEntity & SentryLike> {

    private final T sentry;

    @OnlyIn(Dist.CLIENT)
    @Nullable private SentryAmbientLoopSound<T> ambientLoop;

    @OnlyIn(Dist.CLIENT)
    @Nullable private SentryMgLoopSound<T> mgLoop;

    // Level at which each loop was started.
    @OnlyIn(Dist.CLIENT)
    private int ambientLoopLevel = -1;

    @OnlyIn(Dist.CLIENT)
    private int mgLoopLevel = -1;


    public SentrySoundController(T sentry) {
        this.sentry = sentry;
    }

    @OnlyIn(Dist.CLIENT)
    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        SoundManager sm = mc.getSoundManager();

        // ---- AMBIENT LOOP (build loop) ----
        // Restarted whenever the build level changes.
        boolean aliveOp = this.sentry.isAlive()
                && !this.sentry.isRemoved()
                && this.sentry.getBuildLevel() >= 1;

        int lvl = this.sentry.getBuildLevel();

        if (!aliveOp) {
            if (this.ambientLoop != null) {
                sm.stop(this.ambientLoop);
                this.ambientLoop = null;
            }
        } else {
            boolean needRestart = false;

            // Three restart cases: no loop yet; the loop ended on its own, so it is dropped
            // without a stop call; or the level changed while it still plays, so it is stopped
            // first. Example: going from level 2 to 3 produces a new instance whose pickSound
            // selects SENTRY_L3_AMBIENT.
            if (this.ambientLoop == null) {
                needRestart = true;
            } else if (!sm.isActive(this.ambientLoop)) {
                this.ambientLoop = null;
                needRestart = true;
            } else if (this.ambientLoopLevel != lvl) {
                sm.stop(this.ambientLoop);
                this.ambientLoop = null;
                needRestart = true;
            }

            if (needRestart) {
                this.ambientLoop = new SentryAmbientLoopSound<>(this.sentry);
                this.ambientLoopLevel = lvl;
                sm.play(this.ambientLoop);
            }
        }
    }


    public void stopAll() {
        stopAmbient();
    }

    /**
     * ambientLoopLevel is left as it is; a null loop alone forces a restart on the next clientTick
     * while the sentry operates.
     */
    private void stopAmbient() {
        if (this.ambientLoop != null) {
            Minecraft mc = Minecraft.getInstance();
            SoundManager sm = mc.getSoundManager();
            sm.stop(this.ambientLoop);
            this.ambientLoop = null;
        }
    }
}
