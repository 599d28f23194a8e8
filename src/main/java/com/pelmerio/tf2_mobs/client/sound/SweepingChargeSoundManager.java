/*
 * Plays the sweeping-charge sounds for every SaxtonHaleEntity in the rendered level, polled at the
 * end of each client tick. Each entity id maps to a Track holding the last phase seen and the
 * sound instances it started. phaseOf turns the entity's client sweep animation into a phase, and
 * sounds start or stop only when that phase changes. Tracks of dead or removed entities are
 * dropped at once, and cleanupDangling drops any idle track whose sounds have all stopped.
 */
package com.pelmerio.tf2_mobs.client.sound;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public class SweepingChargeSoundManager {

    /**
     * FLIGHT corresponds to the RELEASE sweep animation, and NONE covers both no animation and any
     * other animation kind.
     */
    private enum Phase { NONE, CHARGE, FLIGHT }

    private static final class Track {
        Phase last = Phase.NONE;
        FollowEntitySound charge1;
        FollowEntitySound charge2;
        FollowEntitySound critLoop;     // bg crits loop
        FollowEntitySound releaseOne;   // Saxton_Release
    }

    /**
     * Keyed by entity id rather than entity reference, and shared across ticks; only the tick
     * handler and cleanupDangling touch it.
     */
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        SoundManager sm = mc.getSoundManager();
        ClientLevel level = mc.level;

        for (var ent : level.entitiesForRendering()) {
            if (!(ent instanceof SaxtonHaleEntity s)) continue;

            int id = s.getId();
            // A new track starts in NONE, so an idle entity gets no transition. Such a track is
            // removed by cleanupDangling in the same tick and recreated on the next.
            var tr = TRACKS.computeIfAbsent(id, k -> new Track());

            Phase now = phaseOf(s);

            // Acting only on a phase change means each one-shot plays once per phase entry instead
            // of restarting every tick.
            if (tr.last != now) {
                if (now == Phase.CHARGE) {
                    // Both stops run first so a new charge never overlaps earlier charge or flight
                    // sounds, for example when CHARGE follows FLIGHT directly.
                    stopCharge(sm, tr);
                    stopFlight(sm, tr);

                    tr.charge1 = playFollow(sm, s, ModSounds.SAXTON_CHARGE.get(), 1.8f, 1.0f, false);
                    tr.charge2 = playFollow(sm, s, ModSounds.LOOSE_CANNON_CHARGE.get(), 1.8f, 1.0f, false);
                }

                if (now == Phase.FLIGHT) {
                    // Only the charge pair is stopped here; the crit loop keeps going until the
                    // phase becomes NONE or CHARGE, or the entity dies.
                    stopCharge(sm, tr);

                    if (tr.critLoop == null || tr.critLoop.isStopped()) {
                        tr.critLoop = playFollow(sm, s, ModSounds.CRITS_ON.get(), 0.3f, 1.0f, true);
                    }

                    tr.releaseOne = playFollow(sm, s, ModSounds.SAXTON_RELEASE.get(), 1.8f, 1.0f, false);
                }

                if (now == Phase.NONE) {
                    stopCharge(sm, tr);
                    stopFlight(sm, tr);
                }

                tr.last = now;
            }

            // Checked after the transition block so a dying entity's sounds are stopped in the
            // same tick, before its id is forgotten.
            if (!s.isAlive() || s.isRemoved()) {
                stopCharge(sm, tr);
                stopFlight(sm, tr);
                TRACKS.remove(id);
            }
        }

        cleanupDangling(sm);
    }

    private static Phase phaseOf(SaxtonHaleEntity s) {
        int ticks = s.getSweepAnimTicksClient();
        // With no animation ticks left the phase is NONE, whatever animation kind is still stored.
        if (ticks <= 0) return Phase.NONE;

        SaxtonHaleEntity.SweepAnim anim = s.getSweepAnimClient();
        if (anim == SaxtonHaleEntity.SweepAnim.CHARGE) return Phase.CHARGE;
        if (anim == SaxtonHaleEntity.SweepAnim.RELEASE) return Phase.FLIGHT;

        return Phase.NONE;
    }

    private static FollowEntitySound playFollow(SoundManager sm, SaxtonHaleEntity s,
                                                net.minecraft.sounds.SoundEvent ev,
                                                float vol, float pitch, boolean loop) {
        FollowEntitySound inst = new FollowEntitySound(s, ev, SoundSource.HOSTILE, vol, pitch, loop);
        sm.play(inst);
        return inst;
    }

    private static void stopCharge(SoundManager sm, Track tr) {
        if (tr.charge1 != null) tr.charge1.stopNow();
        if (tr.charge2 != null) tr.charge2.stopNow();
        tr.charge1 = null;
        tr.charge2 = null;
    }

    private static void stopFlight(SoundManager sm, Track tr) {
        if (tr.critLoop != null) tr.critLoop.stopNow();
        tr.critLoop = null;
        tr.releaseOne = null;
    }

    private static void cleanupDangling(SoundManager sm) {
        var it = TRACKS.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var tr = entry.getValue();
            boolean nothing =
                    (tr.charge1 == null || tr.charge1.isStopped()) &&
                            (tr.charge2 == null || tr.charge2.isStopped()) &&
                            (tr.critLoop == null || tr.critLoop.isStopped());
            if (nothing && tr.last == Phase.NONE) it.remove();
        }
    }
}
