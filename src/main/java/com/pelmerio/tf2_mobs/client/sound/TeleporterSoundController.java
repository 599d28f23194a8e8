package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Single-loop teleporter sound with live level switching.
 *
 * Keeps at most ONE tickable loop, started with the sound for the
 * teleporter's level at the time it starts.
 *
 * BEHAVIOR:
 *  - On PRODUCING: plays one loop at the correct level (no overlap).
 *  - On level change: stops & replays one new loop (no more than one).
 *  - On non-PRODUCING or removal: stops the loop.
 *
 * CLIENT-ONLY: guard with @OnlyIn to avoid booting client classes on server.
 */
@OnlyIn(Dist.CLIENT)
public class TeleporterSoundController<T extends AbstractTeleporterEntity> {
    private final T tele;

    // ===== Client-only loop fields =====
    @OnlyIn(Dist.CLIENT)
    @Nullable private TeleporterSpinLoopSound<T> spinLoop;  // the single active loop
    @OnlyIn(Dist.CLIENT)
    private int spinLoopLevel = -1;                     // level the loop was started with

    /**
     * Owns at most one loop for this teleporter; clientTick must be called each client tick to
     * keep it right.
     */
    public TeleporterSoundController(T tele) { this.tele = tele; }

    /** Called every client tick to keep the single loop in the correct state. */
    @OnlyIn(Dist.CLIENT)
    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        SoundManager sm = mc.getSoundManager();

        // Read once so the started loop and spinLoopLevel record the same level.
        int lvl = tele.getBuildLevel();
        // visual state 2 is the producing state
        boolean producing = tele.isAlive() && !tele.isRemoved()
                && lvl >= 1
                && tele.getVisualState() == 2;

        if (!producing) {
            // Not building/producing -> ensure the loop is stopped.
            if (spinLoop != null) {
                sm.stop(spinLoop);
                spinLoop = null;
            }
            // Reset even when no loop exists, so the next producing tick always counts as a fresh
            // start.
            spinLoopLevel = -1;
            return;
        }

        boolean needRestart = false;
        if (spinLoop == null) {
            // Producing but no loop yet -> start one.
            needRestart = true;
        } else if (!sm.isActive(spinLoop)) {
            // Loop ended on its own (shouldn't, but be safe) -> restart.
            spinLoop = null;
            needRestart = true;
        } else if (spinLoopLevel != lvl) {
            // Level changed -> hard switch: stop old loop, start new one.
            sm.stop(spinLoop);
            spinLoop = null;
            needRestart = true;
        }

        // spinLoopLevel is set together with the new loop; the loop picks its sound from the same
        // build level at construction.
        if (needRestart) {
            spinLoop = new TeleporterSpinLoopSound<>(tele);
            spinLoopLevel = lvl;
            sm.play(spinLoop);
        }
    }

    /** Stop everything immediately. */
    public void stopAll() {
        stopSpin();
    }

    // ===== Client helpers =====
    private void stopSpin() {
        if (spinLoop != null) {
            SoundManager sm = Minecraft.getInstance().getSoundManager();
            sm.stop(spinLoop);
            spinLoop = null;
            spinLoopLevel = -1;
        }
    }
}
