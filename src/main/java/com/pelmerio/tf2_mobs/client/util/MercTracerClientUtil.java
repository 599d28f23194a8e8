/*
 * Decides, once per client tick for each merc, whether to emit a volley of visual tracer beams,
 * then hands the geometry to HitscanUtil.spawnTracersClient. A weak map holds each merc's
 * remaining cooldown ticks, so entries vanish once a merc is garbage-collected. The entry is reset
 * whenever the merc stops flashing, switches to a non-hitscan weapon or reports a huge interval.
 * Each volley builds a Shooter view of the merc whose spawnTracer callback sends every segment to
 * the new or the legacy beam manager, as the client config chooses.
 */
package com.pelmerio.tf2_mobs.client.util;

import com.pelmerio.tf2_mobs.client.beam.LegacyTracerBeamManager;
import com.pelmerio.tf2_mobs.client.beam.TracerBeamManager;
import com.pelmerio.tf2_mobs.common.config.ModClientConfig;
import com.pelmerio.tf2_mobs.common.util.HitscanUtil;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MercTracerClientUtil {
    // Ticks left until the next tracer volley, per merc
    private static final Map<MercEntity, Integer> SHOT_COOLDOWNS = new WeakHashMap<>();

    private MercTracerClientUtil() {
    }

    /**
     * Spawns client-side tracers for a merc while its shot flash is active and its
     * active weapon is hitscan, paced by the weapon's fire interval.
     * The config option useNewTracerVisuals selects TracerBeamManager or LegacyTracerBeamManager.
     */
    public static void tick(MercEntity merc) {
        // Removing the entry matters: a missing entry reads as cooldown 0, so the next flash
        // starts a volley at once.
        if (merc.getShotFlashTicksClient() <= 0) {
            SHOT_COOLDOWNS.remove(merc);
            return;
        }

        MercEntity.WeaponSlot slot = merc.getActiveSlot();
        if (merc.fireType(slot) != MercEntity.FireType.HITSCAN) {
            SHOT_COOLDOWNS.remove(merc);
            return;
        }

        int pellets = merc.pelletsPerShot(slot);
        // Returns without touching the cooldown, so any stored count stays put until the flash
        // ends or the weapon changes.
        if (pellets <= 0) {
            return;
        }

        // Clamped so that a zero or negative interval still behaves as 1.
        int interval = Math.max(1, merc.fireIntervalTicks(slot));

        // Very large intervals are treated as not firing.
        if (interval >= 1000) {
            SHOT_COOLDOWNS.remove(merc);
            return;
        }

        // Worked example with interval 3: a volley fires at tick 0 and stores 3. Ticks 1 to 3
        // count it down 3→2→1→0, and tick 4 fires again. Volleys therefore come every interval+1
        // ticks.
        int cooldown = SHOT_COOLDOWNS.getOrDefault(merc, 0);
        if (cooldown > 0) {
            SHOT_COOLDOWNS.put(merc, cooldown - 1);
            return;
        }

        SHOT_COOLDOWNS.put(merc, interval);

        // Render muzzle position (visual)
        float partialTick = 0.0f;
        final Vec3 start = merc.getMuzzleWorldPos(partialTick);
        final Vec3 baseDir = merc.getViewVector(1.0f).normalize();

        final double spread = merc.spreadDeg(slot);
        // Tracers are drawn at three times the weapon's max range, which is first raised to at
        // least 1. For example, a range of 40 becomes 120 and a range of 0 becomes 3.
        final double range = Math.max(1.0, merc.maxRange(slot)) * 3.0;

        final boolean critVisual = merc.isCritVisualActiveClient();
        final float[] rgb = merc.getTracerRgb(critVisual);
        final float width = merc.getTracerWidth();
        final int ttl = merc.getTracerTtl();
        RandomSource rng = merc.getRandom();

        // The ttl, width and colour passed here are also captured by spawnTracer below, which uses
        // the captured copies for each segment.
        HitscanUtil.spawnTracersClient(
                new HitscanUtil.Shooter() {
                    @Override
                    public Level level() {
                        return merc.level();
                    }

                    @Override
                    public Entity shooter() {
                        return merc;
                    }

                    @Override
                    public RandomSource rng() {
                        return rng;
                    }

                    @Override
                    public int pellets() {
                        return merc.pelletsPerShot(slot);
                    }

                    @Override
                    public double spreadDeg() {
                        return spread;
                    }

                    @Override
                    public double range() {
                        return range;
                    }

                    @Override
                    public Vec3 start() {
                        return start;
                    }

                    @Override
                    public Vec3 baseDir() {
                        return baseDir;
                    }

                    @Override
                    public boolean isAlliedTo(Entity entity) {
                        return merc.isAlliedTo(entity);
                    }

                    @Override
                    public void spawnTracer(Vec3 from, Vec3 to) {
                        // The config is read for every segment, so switching it takes effect from
                        // the next tracer on.
                        if (ModClientConfig.CLIENT.tracers.useNewTracerVisuals.get()) {
                            // MercEntity uses new system
                            TracerBeamManager.INSTANCE.addSegment(from, to, rgb[0], rgb[1], rgb[2], width, ttl);
                        } else {
                            // MercEntity uses legacy system
                            LegacyTracerBeamManager.INSTANCE.addSegment(from, to, rgb[0], rgb[1], rgb[2], width, ttl);
                        }
                    }
                },
                ttl,
                width,
                rgb[0],
                rgb[1],
                rgb[2]
        );
    }
}
