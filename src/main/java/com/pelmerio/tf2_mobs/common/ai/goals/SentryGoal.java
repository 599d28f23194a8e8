package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Generic Sentry AI:
 * - Sweeps to both sides of a center yaw and periodically searches for targets.
 * - Targets LivingEntity only within a forward-left/forward-right "shotgun" box.
 * - ARMING phase turns toward the target before opening fire.
 * - Not interruptable; uses no goal flags, so it never blocks pathing/movement.
 * - FIRE phase: accepts ALL valid targets (players abide by aggro rules).
 * - Optional rocket support: while firing and aimed at the target,
 *   the sentry fires rockets at rocketIntervalTicks().
 */
public class SentryGoal<T extends MercEntity> extends Goal {
    private final T sentry;
    /**
     * Checked in canUse, canContinueToUse and every tick, so it can halt the sentry at any moment.
     */
    private final BooleanSupplier isOperational; // external check whether the sentry may work

    // cadence & motion
    private final float centerYawDeg;
    private final float scanYawMinDeg;
    private final float scanYawMaxDeg;
    private final float scanSpeedDegPerTick;
    private final int scanPeriodTicks;
    /**
     * Used both as the delay after arming and as the retarget period while firing.
     */
    private final int fireScanPeriodTicks;
    // pitch tune state
    private final float trackPitchSpeedDegPerTick = 12f;
    private final float firePitchToleranceDeg = 4f;
    private final float pitchClampMinDeg = -75f;
    private final float pitchClampMaxDeg = 75f;

    private final float trackYawSpeedDegPerTick;
    private final float fireYawToleranceDeg;

    // target narrowing
    private final double forwardMax;
    private final double lateralMax;
    private final double verticalMax;
    private final boolean requireLOS;

    private enum Mode { SCAN, ARMING, FIRE }
    private Mode mode = Mode.SCAN;
    private LivingEntity target = null;

    /**
     * The sign gives the sweep direction; a reversal switches it to ±2, so the base speed doubles
     * after the first turn.
     */
    private float sweepDir = -1f;
    private int scanCooldown = 0;
    private int armingTicks = 0;

    // === OPTIONAL RPG SUPPORT ===
    @Nullable private SentryLike rocket;
    private int rocketCooldown = 0;

    public SentryGoal(T sentry,
                      BooleanSupplier isOperational,
                      float centerYawDeg,
                      float scanYawMinDeg,
                      float scanYawMaxDeg,
                      float scanSpeedDegPerTick,
                      int scanPeriodTicks,
                      int fireScanPeriodTicks,
                      float trackYawSpeedDegPerTick,
                      float fireYawToleranceDeg,
                      double forwardMax,
                      double lateralMax,
                      double verticalMax,
                      boolean requireLOS) {
        this.sentry = sentry;
        this.isOperational = isOperational;
        this.centerYawDeg = centerYawDeg;
        this.scanYawMinDeg = scanYawMinDeg;
        this.scanYawMaxDeg = scanYawMaxDeg;
        this.scanSpeedDegPerTick = scanSpeedDegPerTick;
        // Periods are clamped to at least 1 tick, so a value of 0 cannot trigger a rescan every
        // tick.
        this.scanPeriodTicks = Math.max(1, scanPeriodTicks);
        this.fireScanPeriodTicks = Math.max(1, fireScanPeriodTicks);
        this.trackYawSpeedDegPerTick = trackYawSpeedDegPerTick;
        this.fireYawToleranceDeg = fireYawToleranceDeg;
        this.forwardMax = forwardMax;
        this.lateralMax = lateralMax;
        this.verticalMax = verticalMax;
        this.requireLOS = requireLOS;

        // Without flags the goal never competes with movement or look goals, so it runs alongside
        // them.
        this.setFlags(EnumSet.noneOf(Flag.class)); // never interrupt move
        this.rocket = null;
    }

    // === CONVENIENCE CTOR with default cadence and optional rocket ===
    public SentryGoal(T sentry, BooleanSupplier isOperational, float fixedCenterYawDeg,
                      @Nullable SentryLike rocket) {
        this(sentry, isOperational,
                fixedCenterYawDeg,
                -60f, 60f, 2.5f, 5, 1, 10f, 6f, 24.0, 12.0, 20.0, true);
        // Set after the main constructor, which always clears rocket to null.
        this.rocket = rocket;
    }

    @Override
    public boolean canUse() {
        // Hard-stop if sapped or not operational
        if (SapperHelper.isSapped(sentry)) return false;
        // The sapped check comes before the operational supplier, so a sapped sentry never calls
        // it.
        return sentry.isAlive() && isOperational.getAsBoolean();
    }

    // Stops as soon as the sentry gets sapped or stops being operational.
    @Override
    public boolean canContinueToUse() {
        if (SapperHelper.isSapped(sentry)) return false;
        return sentry.isAlive() && isOperational.getAsBoolean();
    }

    @Override
    public void start() {
        mode = Mode.SCAN;
        target = null;
        sweepDir = -1f;
        scanCooldown = 0;
        armingTicks = 0;
        sentry.setCombatTrigger(false);
        // reset rocket cooldown when (re)starting the sentry cycle
        rocketCooldown = 0;
    }

    @Override
    public boolean isInterruptable() {
        return false; // never interrupted
    }

    @Override
    public void tick() {
        // Resets to SCAN without the cooldown resets in start(), so the sweep resumes in place
        // once operation returns.
        if (!sentry.isAlive() || !isOperational.getAsBoolean()) {
            sentry.setCombatTrigger(false);
            mode = Mode.SCAN;
            target = null;
            return;
        }

        switch (mode) {
            case SCAN  -> tickScan();
            case ARMING-> tickArming();
            case FIRE  -> tickFire();
        }

        // Runs after the phase has changed yaw, so the body and head match the new yaw in the same
        // tick.
        syncHead();

        // tick down rocket cooldown each tick
        if (rocketCooldown > 0) rocketCooldown--;
    }

    // ---------------------------------------------------------------------
    // Phases
    // ---------------------------------------------------------------------

    private void tickScan() {
        // Settle to horizontal while scanning
        float curPitch = sentry.getXRot();
        if (Math.abs(curPitch) > 0.01f) {
            float stepPitch = Mth.clamp(0f - curPitch, -trackPitchSpeedDegPerTick, trackPitchSpeedDegPerTick);
            float nextPitch = Mth.clamp(curPitch + stepPitch, pitchClampMinDeg, pitchClampMaxDeg);
            sentry.setXRot(nextPitch);
        }

        float cur = sentry.getYRot();
        // The sweep limits are measured from centerYawDeg and wrapped to -180..180, so they still
        // hold after the raw yaw has wound past a full turn.
        float local = Mth.wrapDegrees(cur - centerYawDeg);

        // next is computed before the direction flips, so the sentry may pass a limit by one step
        // before turning back.
        float next = cur + sweepDir * scanSpeedDegPerTick;
        if (local <= scanYawMinDeg) sweepDir = 2f;
        if (local >= scanYawMaxDeg) sweepDir = -2f;
        sentry.setYRot(next);
        sentry.setCombatTrigger(false);

        // A target search runs every scanPeriodTicks + 1 ticks; the sweep moves every tick
        // regardless.
        if (scanCooldown > 0) { scanCooldown--; return; }
        scanCooldown = scanPeriodTicks;

        LivingEntity found = findBestInFrontBox();
        if (found != null) {
            target = found;
            // Arming lasts 5 ticks of turning, then waits until the yaw is within tolerance; there
            // is no timeout.
            armingTicks = 5;
            mode = Mode.ARMING;

            // The sound plays on the server only; the null player argument sends it to every
            // nearby client.
            if (!sentry.level().isClientSide) {
                SoundEvent snd = ModSounds.SENTRY_SPOT.get();
                if (snd != null)
                    sentry.level().playSound(null, sentry.blockPosition(), snd, SoundSource.NEUTRAL, 0.4f, 1.0f);
            }
        }
    }

    private void tickArming() {
        // If the target becomes unacceptable, another in the box is chosen in place, without a new
        // spotting sound or arming delay.
        if (target == null || !isAcceptable(target)) {
            LivingEntity alt = findBestInFrontBox();
            if (alt == null) { stopFireAndScan(); return; }
            target = alt;
        }

        float wantYaw   = yawTo(target);
        float wantPitch = pitchTo(target);

        float curYaw    = sentry.getYRot();
        float curPitch  = sentry.getXRot();

        // degreesDifference takes the shortest way around, so each step turns at most
        // trackYawSpeedDegPerTick in the nearer direction.
        float stepYaw   = Mth.clamp(Mth.degreesDifference(curYaw, wantYaw), -trackYawSpeedDegPerTick, trackYawSpeedDegPerTick);
        float stepPitch = Mth.clamp(Mth.degreesDifference(curPitch, wantPitch), -trackPitchSpeedDegPerTick, trackPitchSpeedDegPerTick);

        sentry.setYRot(curYaw + stepYaw);
        sentry.setXRot(Mth.clamp(curPitch + stepPitch, pitchClampMinDeg, pitchClampMaxDeg));
        sentry.setCombatTrigger(false);

        if (armingTicks > 0) { armingTicks--; return; }

        // Only yaw gates opening fire; pitch may still be off when the trigger is held.
        boolean yawReady   = Math.abs(Mth.degreesDifference(sentry.getYRot(), wantYaw)) <= fireYawToleranceDeg;
        // open fire once the yaw is on target
        if (yawReady) {
            sentry.setCombatTrigger(true);
            scanCooldown = fireScanPeriodTicks;
            mode = Mode.FIRE;
        }
    }

    private void tickFire() {
        if (target == null || !isAcceptable(target)) {
            LivingEntity alt = findBestInFrontBox();
            if (alt == null) { stopFireAndScan(); return; }
            target = alt;
        }

        // constant aim & track toward current target
        float wantYaw = yawTo(target);
        // Adding the full difference snaps the yaw straight onto the target with no speed limit
        // while firing.
        sentry.setYRot(sentry.getYRot() + Mth.degreesDifference(sentry.getYRot(), wantYaw));

        // also continue pitching toward the target while firing
        float wantPitch = pitchTo(target);
        sentry.setXRot(Mth.clamp(sentry.getXRot() + Mth.degreesDifference(sentry.getXRot(), wantPitch),
                pitchClampMinDeg, pitchClampMaxDeg));

        // keep the trigger held while firing
        sentry.setCombatTrigger(true);

        // slow retarget to different valid in-box targets
        if (scanCooldown > 0) { scanCooldown--; return; }
        scanCooldown = fireScanPeriodTicks;

        LivingEntity better = findBestInFrontBox();
        if (better != null && better != target) {
            double dOld = sentry.distanceToSqr(target);
            double dNew = sentry.distanceToSqr(better);
            // A switch needs the new target's squared distance to be smaller by more than 1.0,
            // which stops flicking between targets at nearly equal range.
            if (dNew + 1.0 < dOld) target = better;
        }

        // === OPTIONAL RPG LOGIC KEPT HERE (single rocket if available) ===
        if (!sentry.level().isClientSide && rocket != null) {
            // keep aiming checks tight
            float yawDiff   = Math.abs(Mth.degreesDifference(sentry.getYRot(), wantYaw));
            float pitchDiff = Math.abs(Mth.degreesDifference(sentry.getXRot(), wantPitch));

            // Rockets use a fixed 6-degree pitch tolerance, separate from firePitchToleranceDeg.
            boolean aimed = yawDiff <= fireYawToleranceDeg && pitchDiff <= 6.0f;
            if (aimed && rocketCooldown <= 0 && rocket.canFireRocket()) {
                Vec3 from = sentry.getMuzzleWorldPos(0.0f).add(0, 0.05, 0);
                Vec3 dir = sentry.getViewVector(1.0f).normalize();
                if (rocket.tryFireRocket(from, dir)) {
                    // The cooldown is set only when the rocket was actually fired; an interval of
                    // 0 or less is treated as 1 tick.
                    rocketCooldown = Math.max(1, rocket.rocketIntervalTicks());
                }
            }
        }
    }

    private float pitchTo(LivingEntity e) {
        // Ensure we point from the gun/eye position to the target's eye position
        Vec3 from = sentry.getEyePosition();
        Vec3 to   = e.getEyePosition();
        Vec3 d    = to.subtract(from);
        double dist2D = Math.sqrt(d.x * d.x + d.z * d.z);
        // Negated because pitch is negative when looking up
        float pitch = (float)(-(Mth.atan2(d.y, dist2D) * 57.2957763671875));
        return Mth.clamp(pitch, pitchClampMinDeg, pitchClampMaxDeg);
    }

    private void stopFireAndScan() {
        sentry.setCombatTrigger(false);
        mode = Mode.SCAN;
        // A zero scan cooldown makes the next SCAN tick search right away.
        scanCooldown = 0;
    }

    // ---------------------------------------------------------------------
    // Targeting
    // ---------------------------------------------------------------------

    private LivingEntity findBestInFrontBox() {
        // The query cube is only a coarse filter, at least 4 blocks; isInFrontBox does the real
        // shape test. Defaults: 24 + 12 = 36.
        final double scanR = Math.max(4.0, forwardMax + lateralMax);
        List<LivingEntity> list = sentry.level().getEntitiesOfClass(
                LivingEntity.class,
                sentry.getBoundingBox().inflate(scanR),
                e -> e != sentry && e.isAlive() && !sentry.isAlliedTo(e) && isInFrontBox(e) && (!requireLOS || sentry.hasLineOfSight(e))
        );
        if (list.isEmpty()) return null;

        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (LivingEntity le : list) {
            int tier = targetTier(le);
            if (tier <= 0) continue;       // not a valid target
            double d2 = sentry.distanceToSqr(le);
            // Higher tier dominates; closer wins tie
            double score = (tier * 100000.0) - d2;
            if (score > bestScore) { bestScore = score; best = le; }
        }
        return best;
    }

    /**
     * Repeats the query filters of findBestInFrontBox, so a kept target follows the same rules as
     * a new one.
     */
    private boolean isAcceptable(LivingEntity e) {
        if (e == null || !e.isAlive()) return false;
        if (sentry.isAlliedTo(e)) return false;
        if (!isInFrontBox(e)) return false;
        if (requireLOS && !sentry.hasLineOfSight(e)) return false;
        int tier = targetTier(e);
        return tier > 0;
    }

    /**
     * Aggro policy:
     *   PASSIVE → no targets at all
     *   NEUTRAL → auto-target HOSTILE and provoking entities; explicit override still allowed
     *   otherwise → auto-target everything not filtered out
     * Creative/Spectator players are always 0. Enemy-team spies that are disguised or invisible are always 0.
     * Explicit override (the sentry's current target) is highest priority.
     */
    private int targetTier(LivingEntity e) {
        MercEntity.AggroMode mode = sentry.getAggroMode();
        if (mode == MercEntity.AggroMode.PASSIVE) return 0;

        // Never auto-target Creative/Spectator
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return 0;

        // Enemy spies that are disguised/cloaked are never targets
        if (e instanceof AbstractSpyEntity spy) {
            // Only spies on another team are hidden; a disguised or invisible spy on the sentry's
            // own team can still be scored.
            if (spy.getTF2Team() != sentry.getTF2Team() && (spy.isInvisibilityWatchActive() || spy.isDisguised())) {
                return 0;
            }
        }

        // Explicit LOCK dominates
        if (isExplicitOverride(e)) return 3;

        boolean hostile = isHostileTarget(e);
        boolean provoked = isProvokedTarget(e);

        if (mode == MercEntity.AggroMode.NEUTRAL) {
            if (hostile) return 2;   // auto-target hostiles
            if (provoked) return 1;  // provoked but neutral = allowed to shoot back (below hostile)
            return 0;
        }

        // any other mode (aggressive)
        return hostile ? 2 : 1;      // auto hostiles; others accepted (allied filtered earlier)
    }

    private boolean isExplicitOverride(LivingEntity e) {
        return sentry.getTarget() == e;
    }

    private boolean isHostileTarget(LivingEntity e) {
        // Enemies of different TF2 team are hostile
        if (e instanceof MercEntity other) return other.getTF2Team() != sentry.getTF2Team();
        if (e instanceof Enemy) return true; // zombies, etc.
        if (e instanceof Player p) {
            Tf2Team pt = Tf2Teams.getTeam(p);
            if (pt == Tf2Team.NONE) return false; // no team = neutral to factions
            // Players are compared by faction id, while mercs are compared by TF2 team.
            return pt.id != sentry.getFactionId();
        }
        return false;
    }

    // === If any creature is aggro'd on the sentry, turning or not, consider that provoked.
    private boolean isProvokedTarget(LivingEntity e) {
        // other mobs currently targeting us
        if (e instanceof Mob m && m.getTarget() == sentry) return true;

        // mobs that were last hurt by the sentry
        if (e instanceof Mob m && m.getLastHurtByMob() == sentry) return true;

        // it hurt the sentry
        if (sentry.getLastHurtByMob() == e) return true;

        // sentry is taking action on that target
        if (sentry.getTarget() == e) return true;

        return false;
    }

    private boolean isInFrontBox(LivingEntity e) {
        Vec3 origin = sentry.getEyePosition();

        float yawRad = sentry.getYRot() * (float)(Math.PI / 180.0);
        // Forward vector for Minecraft yaw: yaw 0 gives +Z, yaw 90 gives -X. It is flat, so pitch
        // does not change the box.
        Vec3 fwd = new Vec3(-Mth.sin(yawRad), 0.0, Mth.cos(yawRad)).normalize();

        Vec3 to = e.getEyePosition().subtract(origin);
        double forwardDist = to.dot(fwd);
        // Targets behind the eye or at forwardDist 0 are excluded, and so is anything past
        // forwardMax.
        if (forwardDist <= 0.0 || forwardDist > forwardMax) return false;

        // Removing the forward part leaves the perpendicular offset, vertical included, so
        // lateralMax also limits height in a cylinder around the aim line.
        Vec3 lateral = to.subtract(fwd.scale(forwardDist));
        if (lateral.lengthSqr() > lateralMax * lateralMax) return false;

        // verticalMax is measured eye to eye, separately from the lateral limit.
        double dy = Math.abs(to.y);
        return dy <= verticalMax;
    }

    // ---------------------------------------------------------------------
    // Utils
    // ---------------------------------------------------------------------

    private float yawTo(LivingEntity e) {
        Vec3 from = sentry.getEyePosition();
        Vec3 to = e.getEyePosition();
        Vec3 d = to.subtract(from);
        // Uses the same yaw rule as isInFrontBox, so turning to this yaw puts the target on the
        // box's forward axis.
        return (float)(Mth.atan2(d.z, d.x) * 57.2957763671875) - 90.0f;
    }

    private void syncHead() {
        sentry.yBodyRot = sentry.getYRot();
        sentry.yHeadRot = sentry.getYRot();
        sentry.yBodyRotO = sentry.yBodyRot;
        sentry.yHeadRotO = sentry.yHeadRot;
    }
}
