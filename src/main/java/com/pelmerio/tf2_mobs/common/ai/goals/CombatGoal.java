/*
 * Drives a mercenary's fight against its current target as a vanilla Goal that holds the MOVE and
 * LOOK flags. Each tick() checks the target and updates a hysteresis leash toward the owner or
 * order anchor. It then lets the merc pick a weapon slot and hands off to held primary aiming,
 * melee, or ranged logic. The ranged logic sets the trigger from per-slot distances and moves by a
 * fixed precedence: leash return, hold order, hold band or orbit, too close, approach, backpedal.
 * All paths share the delayed look buffer, the repath cooldowns and a teleporter route navigator,
 * and start() and stop() reset that shared state; in this class the trigger changes only through
 * setTrigger.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeEvents;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayDeque;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * CombatGoal — combat state machine for TF2 mercenaries.
 *
 * Responsibilities:
 *  - Select active slot via MercEntity.decideCombatSlot()
 *  - Smooth aiming with short delayed focus (look buffer)
 *  - Distance policy via MercCombatDistances
 *  - Firing policy (FIRE only in PRIMARY/SECONDARY)
 */
public class CombatGoal<T extends MercEntity> extends Goal {

    /**
     * The entity this goal steers; every position, navigation, weapon and trigger call goes
     * through it.
     */
    protected final T merc;

    // Target gating
    protected boolean pFollowingTargetEvenIfNotSeen = true;

    // Distances (slot-specific)
    @Nullable protected Double startFireDistancePrimary;
    /**
     * A null approach or backpedal bound counts as satisfied in the hold-band test of
     * applyNavigation, and a null start-fire distance disables firing in computeShouldFire.
     */
    @Nullable protected Double approachUntilPrimary;
    @Nullable protected Double backpedalFromPrimary;

    /**
     * Secondary-slot counterparts of the primary trio, read by readSlotDistancesFor when the
     * active slot is SECONDARY.
     */
    @Nullable protected Double startFireDistanceSecondary;
    @Nullable protected Double approachUntilSecondary;
    @Nullable protected Double backpedalFromSecondary;

    // Movement
    private double speedModifier = 1.0;
    /**
     * Scales the per-tick shove in applyBackpedalPush: strength = moveSpeed * factor * 0.15, so
     * speed 0.3 with factor 1.0 gives 0.045.
     */
    protected double backpedalPushFactor = 1.0;

    // LOS grace / rescans
    protected int losLostTicks = 0;
    /**
     * Number of consecutive ticks without line of sight that updateLosGrace still reports as
     * within grace; losLostTicks counts them and resets on the first tick with LOS.
     */
    protected int maxLosLostTicks = 12;

    // Hooks for subclasses
    protected int rescanCooldown = 0;
    /**
     * start() seeds rescanCooldown with randOffset of this value, giving 0..60 ticks inclusive.
     */
    protected int rescanIntervalTicks = 60;
    /**
     * handlePrimaryAiming sets this to 1 on each tick it pulls the trigger, and start() clears it.
     */
    protected int fireHoldGraceTicks = 0; // subclasses may use this

    // --- Pathing cadence ---
    private int repathCooldown = 0;
    /**
     * Snapshot of the target position when the last approach path was issued; null forces
     * shouldRepathTo to return true.
     */
    private net.minecraft.world.phys.Vec3 lastPathTargetPos = null;
    /**
     * Snapshot of the merc's own position at the last approach repath, compared against
     * minSelfShiftSqr.
     */
    private net.minecraft.world.phys.Vec3 lastSelfPos = null;
    /**
     * Approach repath cooldown is min + randOffset(max - min), so 12..24 ticks inclusive with
     * these defaults.
     */
    private int repathIntervalMin = 12;
    private int repathIntervalMax = 24;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; a target move beyond
     * 1.2 blocks forces a new path.
     */
    private double minTargetShiftSqr = 1.44; // 1.2^2
    /**
     * Likewise, a drift of the merc itself beyond 0.8 blocks since the last path forces a repath.
     */
    private double minSelfShiftSqr   = 0.64; // 0.8^2

    /**
     * Delayed focus buffer:
     * We store recent target eye points and look at the oldest one,
     * so the look lags slightly behind the target.
     */
    private final ArrayDeque<Vec3> lookBuffer = new ArrayDeque<>();
    /**
     * The buffer keeps at most max(1, focusDelayTicks) samples and the look uses the oldest, so
     * with 4 the aim trails the target by 3 ticks once filled; 0 or 1 means no lag.
     */
    private int focusDelayTicks = 4;

    // Smooth aiming
    private float yawStepFast = 24.0f;
    /**
     * Largest yaw change in degrees per tick; updateAimAndSyncBody uses the fast step with LOS and
     * this slower one without.
     */
    private float yawStepSlow = 12.0f;
    private float pitchStep = 18.0f;

    // --- Melee timing/behavior ---
    protected int meleeAttackIntervalTicks = 16;
    /**
     * Counted down once per tick in tick() and reset to meleeAttackIntervalTicks after every swing
     * attempt, even one that canPerformMeleeAttackNow rejects.
     */
    private int meleeAttackCooldown = 0;
    /**
     * Added to the reach sum in getMeleeReachSqr; clamped to be non-negative by its setter.
     */
    protected double meleeExtraReach = 0.5;

    // --- Orbiting (strafe while holding) ---
    private boolean orbitEnabled = false;
    /**
     * Upper bound for the random sideways offset added to each orbit goal point; 0 disables
     * strafing and the mirrored retry.
     */
    private double orbitStrafeMax = 3.0;      // blocks sideways (max)
    /**
     * Each orbit repath draws a radius in curDistance plus or minus this amount, then clamps it
     * into the backpedal..approach band.
     */
    private double orbitRadiusJitter = 1.5;   // +/- blocks around desired radius
    /**
     * Orbit goal points are re-sent only every 12..28 ticks; orbitRepathCd counts down between
     * them.
     */
    private int orbitRepathMin = 12;          // ticks between orbit target refresh
    private int orbitRepathMax = 28;
    private int orbitRepathCd = 0;

    // Orbit state (stable direction + stable radius)
    private int orbitDir = 0;                 // 0 until chosen, then -1 or +1
    /**
     * Once a side is chosen it is kept for a random 50..120 ticks before being re-rolled.
     */
    private int orbitDirRechooseMin = 50;     // ticks
    private int orbitDirRechooseMax = 120;    // ticks
    private int orbitDirRechooseCd = 0;

    // --- Combat leash ---
    private boolean leashEnabled = true;
    /**
     * Hysteresis pair for leash distance on the XZ plane: return starts beyond 28 blocks and ends
     * only within 18, so the merc does not flip modes at one boundary.
     */
    private double leashStartDist = 28.0;
    private double leashStopDist  = 18.0;
    /**
     * Computed once per tick in tick() and passed down to the movement and melee code, which do
     * not recompute it.
     */
    private boolean leashReturning = false;
    private int leashRepathCd = 0;
    /**
     * Leash move commands are re-sent every 10..20 ticks while returning.
     */
    private int leashRepathMin = 10;
    private int leashRepathMax = 20;

    // --- Melee spacing (anti crowding) ---
    private boolean meleeSpacingEnabled = true;
    /**
     * Multiplies melee reach to give the preferred spacing distance.
     */
    private double meleePreferredFactor = 1.10;
    /**
     * Multiplies melee reach to give the retreat threshold: with reach 2.3 the merc steps back
     * when closer than 2.07 blocks.
     */
    private double meleeRetreatFactor   = 0.90;
    /**
     * Length in blocks of each step away from the target in applyMeleeRetreatMove; the setter
     * keeps it at least 0.1.
     */
    private double meleeRetreatStep     = 3.20;
    private int meleeRetreatRepathCd = 0;
    /**
     * With min 0 and max 1, a retreat step is re-issued every tick or every other tick.
     */
    private int meleeRetreatRepathMin = 0;
    private int meleeRetreatRepathMax = 1;

    // Primary aiming (default off)
    private boolean aimingPrimaryEnabled = false;
    /**
     * When the primary is held for aiming and the target is out of sight within this many blocks,
     * handlePrimaryAiming switches to the secondary if it has ammo.
     */
    private double aimingCloseSwapToSecondaryDist = 8.0;

    // Modes
    private boolean useSoftTargeting = false; // when true, allow non-hard targets

    // Optional callback when getTarget() changes (incoming/rally hooks)
    @Nullable private LivingEntity lastIncomingTarget = null;

    // Remote teleporter helper
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public CombatGoal(T merc,
                      @Nullable Double startFirePrimary,
                      @Nullable Double approachPrimary,
                      @Nullable Double backpedalPrimary,
                      @Nullable Double startFireSecondary,
                      @Nullable Double approachSecondary,
                      @Nullable Double backpedalSecondary) {
        // The configured distances below may be null individually; see readSlotDistancesFor for
        // how null is handled.
        this.merc = merc;

        this.startFireDistancePrimary  = startFirePrimary;
        this.approachUntilPrimary      = approachPrimary;
        this.backpedalFromPrimary      = backpedalPrimary;

        this.startFireDistanceSecondary = startFireSecondary;
        this.approachUntilSecondary     = approachSecondary;
        this.backpedalFromSecondary     = backpedalSecondary;

        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(merc, 1.0D);

        // With MOVE and LOOK set, the goal selector keeps other goals that claim either flag from
        // running alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // -------------------------------------------------------------------------
    // Builder-style configuration
    // -------------------------------------------------------------------------

    public CombatGoal<T> setSpeedModifier(double mod) { this.speedModifier = Math.max(0.05D, mod); return this; }
    /**
     * Stored but not read by the methods of this class.
     */
    public CombatGoal<T> setFollowingTargetEvenIfNotSeen(boolean follow) { this.pFollowingTargetEvenIfNotSeen = follow; return this; }

    /**
     * Passing null for a value disables that rule for the primary slot (no firing, no approach, or
     * no backpedal).
     */
    public CombatGoal<T> setPrimaryDistances(@Nullable Double startFire, @Nullable Double approachUntil, @Nullable Double backpedalFrom) {
        this.startFireDistancePrimary = startFire;
        this.approachUntilPrimary = approachUntil;
        this.backpedalFromPrimary = backpedalFrom;
        return this;
    }

    public CombatGoal<T> setSecondaryDistances(@Nullable Double startFire, @Nullable Double approachUntil, @Nullable Double backpedalFrom) {
        this.startFireDistanceSecondary = startFire;
        this.approachUntilSecondary = approachUntil;
        this.backpedalFromSecondary = backpedalFrom;
        return this;
    }

    /**
     * Negative factors clamp to 0, which turns the backpedal shove off.
     */
    public CombatGoal<T> setBackpedalPushFactor(double factor) { this.backpedalPushFactor = Math.max(0D, factor); return this; }

    /**
     * Values 0 and 1 behave the same, since pushFocusSample keeps at least one sample.
     */
    public CombatGoal<T> setFocusDelayTicks(int ticks) {
        this.focusDelayTicks = Math.max(0, ticks);
        return this;
    }

    /**
     * Clamped to at least 1 tick so the melee cooldown cannot stay at 0 after a swing.
     */
    public CombatGoal<T> setMeleeAttackInterval(int ticks) {
        this.meleeAttackIntervalTicks = Math.max(1, ticks);
        return this;
    }

    public CombatGoal<T> setMeleeExtraReach(double blocks) {
        this.meleeExtraReach = Math.max(0.0, blocks);
        return this;
    }

    /**
     * Clamps keep each maximum at or above its minimum, so the ranges passed to randOffset and
     * Mth.nextInt are never negative.
     */
    public CombatGoal<T> setOrbiting(boolean enabled,
                                    double strafeMax,
                                    double radiusJitter,
                                    int repathMin,
                                    int repathMax,
                                    int dirRechooseMin,
                                    int dirRechooseMax) {
        this.orbitEnabled = enabled;
        this.orbitStrafeMax = Math.max(0.0, strafeMax);
        this.orbitRadiusJitter = Math.max(0.0, radiusJitter);
        this.orbitRepathMin = Math.max(1, repathMin);
        this.orbitRepathMax = Math.max(this.orbitRepathMin, repathMax);
        this.orbitDirRechooseMin = Math.max(5, dirRechooseMin);
        this.orbitDirRechooseMax = Math.max(this.orbitDirRechooseMin, dirRechooseMax);
        return this;
    }

    /**
     * Only takes effect when the merc also reports usesAiming for PRIMARY; the swap distance is
     * clamped to be non-negative.
     */
    public CombatGoal<T> setAimingForPrimary(boolean enabled, double closeSwapDist) {
        this.aimingPrimaryEnabled = enabled;
        this.aimingCloseSwapToSecondaryDist = Math.max(0.0, closeSwapDist);
        return this;
    }

    /** Enable soft targeting: any living, non-allied target that is not a creative/spectator player. */
    public CombatGoal<T> useSoftTargeting(boolean on) { this.useSoftTargeting = on; return this; }

    /**
     * The start distance is assigned first so the stop distance is clamped against the new value,
     * keeping 0 <= stop <= start.
     */
    public CombatGoal<T> setCombatLeash(boolean enabled, double startDist, double stopDist) {
        this.leashEnabled = enabled;
        this.leashStartDist = Math.max(0.0, startDist);
        this.leashStopDist = Math.max(0.0, Math.min(stopDist, leashStartDist));
        return this;
    }

    /**
     * Factors are clamped to be non-negative and the step to at least 0.1 blocks.
     */
    public CombatGoal<T> setMeleeSpacing(boolean enabled, double preferredFactor, double retreatFactor, double retreatStep) {
        this.meleeSpacingEnabled = enabled;
        this.meleePreferredFactor = Math.max(0.0, preferredFactor);
        this.meleeRetreatFactor = Math.max(0.0, retreatFactor);
        this.meleeRetreatStep = Math.max(0.1, retreatStep);
        return this;
    }

    // -------------------------------------------------------------------------
    // Goal API
    // -------------------------------------------------------------------------

    @Override
    public boolean canUse() {
        // Start needs a target, an unsuppressed merc, and a target that passes soft or hard
        // validity, depending on the mode.
        LivingEntity target = this.merc.getTarget();
        if (target == null) return false;
        // Suppression blocks starting outright; canContinueToUse relaxes this for close hard
        // threats.
        if (merc.shouldSuppressCombatGoal()) return false;
        if (useSoftTargeting) return isSoftAllowed(target);
        return merc.isValidCombatTarget(target);
    }

    @Override
    public boolean canContinueToUse() {
        // Unlike canUse, an invalid target is also cleared from the merc so other logic does not
        // keep chasing it.
        LivingEntity target = this.merc.getTarget();
        if (target == null) return false;
        boolean ok = useSoftTargeting ? isSoftAllowed(target) : merc.isValidCombatTarget(target);
        if (!ok) {
            merc.setTarget(null);
            return false;
        }
        // While suppressed, the goal keeps running only for a hard-valid target within 5 blocks; a
        // target at 6 blocks ends it.
        if (merc.shouldSuppressCombatGoal()) {
            boolean hardThreat = (target != null)
                    && merc.isValidCombatTarget(target)
                    && (merc.distanceTo(target) <= 5.0D);
            if (!hardThreat) return false;
        }
        return true;
    }

    @Override
    public void start() {
        // Free aim is switched on for the whole run and off again in stop().
        if (this.merc.getMoveControl() instanceof FreeAimMoveControl freeAim) freeAim.setFreeAim(true);

        this.losLostTicks = 0;
        this.fireHoldGraceTicks = 0;
        // Randomised so mercs starting together do not share a rescan phase.
        this.rescanCooldown = randOffset(rescanIntervalTicks);
        this.repathCooldown = 0;
        this.lastPathTargetPos = null;
        // Seeding the self position means shouldRepathTo never reads a null snapshot, because the
        // target snapshot is null until the first repath.
        this.lastSelfPos = merc.position();
        this.lookBuffer.clear();
        // Clears any trigger left down from an earlier run before the first tick decides again.
        setTrigger(false);

        // Anti-bouncing (optional safety)
        nudgeOffGridCenterIfNeeded();

        // orbit state
        this.orbitRepathCd = 0;
        // Forces a fresh side and re-roll timer on the first orbit of this engagement.
        this.orbitDir = 0;
        this.orbitDirRechooseCd = 0;

        // leash state
        this.leashReturning = false;
        // Zero cooldowns let the first leash or retreat move be issued on the very first tick that
        // needs it.
        this.leashRepathCd = 0;

        // melee spacing state
        this.meleeRetreatRepathCd = 0;

        // Drops any half-finished teleporter route from a previous fight.
        this.teleporterNavigator.clear();

        // Ensure aiming flag cleaned
        if (this.merc.isAiming()) this.merc.setAiming(false);
    }

    @Override
    public void stop() {
        // Mirrors start(): free aim off, trigger up, navigation and teleporter route dropped,
        // aiming flag cleared.
        if (this.merc.getMoveControl() instanceof FreeAimMoveControl freeAim) freeAim.setFreeAim(false);

        setTrigger(false);
        // Stops the current path so the merc does not keep walking toward a combat waypoint after
        // the goal ends.
        this.merc.getNavigation().stop();

        // Empties the look buffer so the next run does not aim at stale eye positions.
        this.lookBuffer.clear();
        this.repathCooldown = 0;
        this.meleeRetreatRepathCd = 0;
        this.lastPathTargetPos = null;

        this.teleporterNavigator.clear();

        if (this.merc.isAiming()) this.merc.setAiming(false);
    }

    @Override
    public void tick() {
        // Read once and used for the whole tick, so every branch below works on the same target.
        final LivingEntity target = this.merc.getTarget();

        // Rechecked each tick because the target may die or become allied between canContinueToUse
        // checks.
        boolean ok = (target != null) && (useSoftTargeting ? isSoftAllowed(target) : merc.isValidCombatTarget(target));
        if (!ok) {
            setTrigger(false);
            this.merc.setTarget(null);
            return;
        }

        // --- Update leash mode (single authority) ---
        final Vec3 leashCenter = leashEnabled ? getLeashCenter() : null;
        // Squared distances against squared thresholds: with 28 and 18 these are 784 and 324, so a
        // merc 25 blocks out keeps whichever mode it was already in.
        if (leashEnabled && leashCenter != null) {
            // Squared horizontal distance, compared against the squared thresholds below.
            double d2 = MercOrderMoveGoal.dist2XZ(this.merc, leashCenter.x, leashCenter.z);
            double start2 = leashStartDist * leashStartDist;
            double stop2  = leashStopDist  * leashStopDist;

            if (!leashReturning && d2 > start2) {
                leashReturning = true;
                // Resetting the cooldown makes the first move toward the centre happen on this
                // same tick.
                leashRepathCd = 0;
            } else if (leashReturning && d2 <= stop2) {
                leashReturning = false;
                leashRepathCd = 0;
            }
        } else {
            // With no leash or no centre (for example an unhired merc), any return in progress is
            // cancelled.
            leashReturning = false;
        }

        // Optional: incoming/rally hooks when target changes
        if (target != lastIncomingTarget) {
            // Remembers the target so the rally hook fires once per target change rather than
            // every tick.
            lastIncomingTarget = target;
            merc.tryIncomingAndRally(target);
        }

        // Optional: help allies that are being focused
        merc.tryHelpOverwhelmedFocusAllies();

        // Decide slot
        MercEntity.WeaponSlot desired = merc.decideCombatSlot();
        // Switches only on a change, so an unchanged slot does not trigger a re-equip each tick.
        if (desired != merc.getActiveSlot()) merc.setActiveSlot(desired);
        // The slot is read back after the switch; every branch below uses this value.
        MercEntity.WeaponSlot slot = merc.getActiveSlot();

        // melee attack cooldown tick (only meaningful in MELEE)
        if (meleeAttackCooldown > 0) meleeAttackCooldown--;

        // --- PRIMARY AIMING (only when enabled and the merc uses aiming for PRIMARY) ---
        if (slot == MercEntity.WeaponSlot.PRIMARY && aimingPrimaryEnabled && merc.usesAiming(MercEntity.WeaponSlot.PRIMARY)) {

            // Only lock movement while aiming if the class wants it
            if (merc.shouldHoldStillWhileAiming(MercEntity.WeaponSlot.PRIMARY)) {
                // handlePrimaryAiming returns true on every path, so a hold-still aiming class
                // skips the melee and ranged logic below on those ticks.
                if (handlePrimaryAiming(target)) return;
            } else {
                // mobile aiming variant: keep moving normally (approach/backpedal), but still accumulate "rearm meter"
                tickMobilePrimaryAiming(target);
                // IMPORTANT: do NOT return; fall through to normal move + shoot logic below
            }
        }

        // --- MELEE BRANCH ---
        if (slot == MercEntity.WeaponSlot.MELEE) {
            // Melee owns its own movement, spacing and swing timing, so the ranged logic below is
            // skipped.
            handleMelee(target, leashCenter, leashReturning);
            return;
        }

        // --- Default ranged/hitscan logic (PRIMARY or SECONDARY) ---

        boolean hasLOS = merc.hasLineOfSight(target);
        // Lets the merc track visibility for its own fire blocking before any firing decision this
        // tick.
        merc.updateTargetVisibilityFireBlock(target, hasLOS);
        // Full 3D distance, used for the fire and movement thresholds.
        double distance = merc.distanceTo(target);
        // Attribute speed is used only to size the backpedal shove; path speed comes from the
        // configured modifiers.
        double moveSpeed = getMoveSpeed();

        // Distances: only enforce approach/backpedal when we have LOS
        MercCombatDistances fireDists = readSlotDistancesFor(slot);
        // Without LOS the movement rules become approach-until 0 with no backpedal, so any
        // distance above 0 approaches; the fire rules keep the real distances.
        MercCombatDistances moveDists = hasLOS
                ? fireDists
                : new MercCombatDistances(fireDists.startFire(), 0.0D, null);

        // Keeps losLostTicks current for subclasses.
        updateLosGrace(hasLOS);
        // Fires only when in start-fire range, with LOS, and when the merc's own gate agrees.
        boolean shouldFire = computeShouldFire(fireDists, distance, hasLOS, false);
        // The trigger is written before movement so it reflects this tick's fire decision even
        // when navigation returns early.
        setTrigger(shouldFire);

        // The leash state computed above overrides every other movement rule inside
        // applyNavigation.
        applyNavigation(target, moveDists, distance, moveSpeed, hasLOS, leashCenter, leashReturning);

        // One sample is pushed per tick, so the buffer length sets the aim delay in ticks.
        pushFocusSample(target.getEyePosition());
        Vec3 focus = peekFocus();
        // Yaw turns fast with LOS and slowly without; distance is passed through but not used for
        // the turn rate.
        if (focus != null) updateAimAndSyncBody(focus, hasLOS, distance);

        // The shove adds to navigation, which only stops inside the backpedal distance; without
        // LOS the backpedal rule is off entirely.
        if (hasLOS) applyBackpedalPush(target, moveDists.backpedalFrom(), moveSpeed);
    }

    /**
     * Mobile aiming: keep moving like normal combat,
     * but still allow the class to accumulate "rearm meter" by calling tickAiming(target).
     *
     * Notes:
     * - No focus/trigger/path locks here. We let the normal navigation/fire logic run after this.
     * - merc.tickAiming(...) is expected to handle the meter/progress logic.
     */
    private void tickMobilePrimaryAiming(LivingEntity target) {
        // Visibility is still reported while moving so the merc's fire blocking stays current.
        boolean hasLOS = merc.hasLineOfSight(target);
        merc.updateTargetVisibilityFireBlock(target, hasLOS);
        // While rearming, the aiming flag is dropped and the charge is not advanced this tick.
        if (merc.isAimRearmOn()) {
            // During rearm, we are not considered aiming
            if (merc.isAiming()) merc.setAiming(false);
            return;
        }
        // If entering mobile aim, ensure flag is ON (once), no aggressive resets.
        if (!merc.isAiming()) {
            // Set only on entry so repeated ticks do not re-trigger whatever setAiming does on a
            // change.
            merc.setAiming(true);
        }

        // Let the class manage the "charge while moving" logic.
        merc.tickAiming(target);
        // IMPORTANT: do not setTrigger(false), do not stop navigation, do not focus-lock here.
    }

    // -------------------------------------------------------------------------
    // Move speed / distances
    // -------------------------------------------------------------------------

    protected double getMoveSpeed() {
        // Falls back to 0.25 when the merc has no movement speed attribute.
        AttributeInstance attribute = this.merc.getAttribute(Attributes.MOVEMENT_SPEED);
        return attribute != null ? attribute.getValue() : 0.25D;
    }

    /**
     * MELEE returns the empty set, so no start-fire distance exists and computeShouldFire would
     * refuse to fire.
     */
    protected MercCombatDistances readSlotDistancesFor(MercEntity.WeaponSlot slot) {
        MercCombatDistances base = switch (slot) {
            case PRIMARY -> new MercCombatDistances(startFireDistancePrimary, approachUntilPrimary, backpedalFromPrimary);
            case SECONDARY -> new MercCombatDistances(startFireDistanceSecondary, approachUntilSecondary, backpedalFromSecondary);
            case MELEE -> MercCombatDistances.EMPTY;
        };

        // Hold order: scale fire and backpedal distances
        if (isHoldOrderActive()) {
            // Under a hold order, firing starts farther out and backpedal kicks in closer:
            // start-fire 20 becomes 26 and backpedal 4 becomes 2, while approach is kept.
            Double sf = base.startFire();
            Double bp = base.backpedalFrom();

            // Null values stay null, so a disabled rule stays disabled under hold.
            if (sf != null) sf = sf * startFireScale();
            if (bp != null) bp = bp * backpedalDistanceScale();

            base = new MercCombatDistances(sf, base.approachUntil(), bp);
        }

        // The merc has the last word on the distances, after the hold scaling.
        return merc.modifyCombatDistances(slot, base);
    }

    // -------------------------------------------------------------------------
    // Firing policy
    // -------------------------------------------------------------------------

    protected boolean computeShouldFire(MercCombatDistances dists, double distance, boolean hasLOS, boolean keepByGrace) {
        // A null start-fire distance means this slot never fires from this policy.
        if (dists.startFire() == null) return false;
        // Equal distance still fires: with start-fire 20, a target at exactly 20 blocks passes.
        if (distance > dists.startFire()) return false;

        // Must have LOS at the moment of firing
        if (!hasLOS) return false;

        // Optional subclass-specific firing gates
        return merc.canFireAtVisibleTargetNow();
    }

    // -------------------------------------------------------------------------
    // Navigation policy
    // -------------------------------------------------------------------------

    protected void applyNavigation(LivingEntity target, MercCombatDistances dists,
                                   double distance, double movementSpeedAttr,
                                   boolean hasLOS, @Nullable Vec3 leashCenter, boolean leashReturning) {

        // --- Stop precedence: leash-return >  hold-order > hold-still > approach > backpedal ---
        nudgeOffGridCenterIfNeeded();

        // Leash-return overrides all combat movement/orbit
        if (leashReturning && leashCenter != null) {
            // Teleporter still wins if we're in progress
            if (tickTeleporterRoute(net.minecraft.core.BlockPos.containing(leashCenter))) return;

            // The cooldown ticks down and the move may be sent on the same tick, so a cooldown of
            // 1 moves on the next call.
            if (leashRepathCd > 0) leashRepathCd--;
            if (leashRepathCd <= 0) {
                // The leash uses the configured speed modifier, while the approach below uses a
                // fixed 1.0.
                moveToPosWithOptionalTeleporter(leashCenter, this.speedModifier);
                // Next leash re-send in 10..20 ticks with the defaults.
                leashRepathCd = leashRepathMin + randOffset(leashRepathMax - leashRepathMin);
            }
            return;
        }

        // A hold order freezes ranged movement; the scaled distances still govern firing and the
        // backpedal shove.
        if (isHoldOrderActive()) {
            // Stopping only when a path is active avoids redundant stop calls.
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
            return;
        }

        // Determine if we are "stop-window" (inside approach..backpedal band)
        boolean inHold = (dists.approachUntil() == null || distance <= dists.approachUntil())
                && (dists.backpedalFrom() == null || distance >= dists.backpedalFrom());

        // Band example with approach 12 and backpedal 5: at 8 blocks the merc holds, at 15 it
        // approaches, and at 3 it stops navigation and relies on the backpedal shove.
        if (inHold) {
            // Any teleporter route is abandoned once the merc is in a good spot.
            teleporterNavigator.clear();

            // Hold-position behavior: orbit only when LOS + enabled + class allows
            if (orbitEnabled && hasLOS && merc.usesCombatOrbiting(merc.getActiveSlot())) {
                // Orbiting replaces standing still only when there is LOS and the merc allows it
                // for its active slot.
                applyOrbitMovement(target, dists, distance);
            } else {
                if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
            }
            return;
        }

        // Stop when very close
        if (hasLOS && distance < 1.0D) {
            // Reached only when outside the band, for example with a null approach and a backpedal
            // above 1; under 1 block with LOS the merc stops rather than pushing into the target.
            teleporterNavigator.clear();
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
            return;
        }

        // Approach when beyond the approach distance
        if (dists.approachUntil() != null && distance > dists.approachUntil()) {
            // An active teleporter route drives the merc toward the target's block while it is
            // running.
            if (tickTeleporterRoute(target.blockPosition())) return;

            // Anti-bouncing cadence
            if (shouldRepathTo(target)) {
                // The path is re-sent only when shouldRepathTo allows it, so a live path is not
                // recomputed every tick.
                moveToLivingWithOptionalTeleporter(target, 1.0D);
                this.lastPathTargetPos = target.position();
                this.lastSelfPos = this.merc.position();
                // Fresh random cooldown of 12..24 ticks before the next repath check may succeed.
                this.repathCooldown = repathIntervalMin + randOffset(repathIntervalMax - repathIntervalMin);
            }
            return;
        }

        // Backpedal only cancels pathing here; the actual retreat comes from applyBackpedalPush in
        // tick().
        if (dists.backpedalFrom() != null && distance < dists.backpedalFrom()) {
            teleporterNavigator.clear();
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
        }
    }

    private boolean shouldRepathTo(LivingEntity target) {
        // An idle or missing path always repaths at once, ignoring the cooldown.
        if (this.merc.getNavigation().isDone() || this.merc.getNavigation().getPath() == null) return true;
        // The cooldown counts down only on calls made while a path is active.
        if (repathCooldown > 0) { repathCooldown--; return false; }
        // No snapshot exists before the first approach of a run, so the first check repaths.
        if (lastPathTargetPos == null) return true;

        // Compares with the squared threshold: a target 1.3 blocks from its old spot gives 1.69 >
        // 1.44 and forces a new path.
        if (lastPathTargetPos.distanceToSqr(target.position()) > minTargetShiftSqr) return true;
        // Likewise, a merc pushed 0.9 blocks off its last position (0.81 > 0.64) repaths.
        if (lastSelfPos.distanceToSqr(this.merc.position()) > minSelfShiftSqr) return true;

        return false;
    }

    /**
     * Picks a point at a random radius inside the hold band on the merc's side of the target,
     * shifted sideways, and re-sends it only every orbitRepathMin..Max ticks.
     */
    private void applyOrbitMovement(LivingEntity target, MercCombatDistances dists, double curDistance) {
        teleporterNavigator.clear();

        // Free aim is reasserted here so the merc can keep facing the target while walking
        // sideways.
        if (this.merc.getMoveControl() instanceof FreeAimMoveControl freeAim) freeAim.setFreeAim(true);

        // 1) Choose a STABLE direction (and re-roll rarely)
        if (orbitDir == 0 || orbitDirRechooseCd <= 0) {
            // A coin flip picks clockwise or counter-clockwise strafing.
            orbitDir = (this.merc.getRandom().nextBoolean() ? 1 : -1);
            // Mth.nextInt is inclusive at both ends, giving 50..120 ticks with the defaults.
            orbitDirRechooseCd = net.minecraft.util.Mth.nextInt(this.merc.getRandom(), orbitDirRechooseMin, orbitDirRechooseMax);
        } else {
            // The re-roll timer counts down only on ticks that orbit, not while approaching or
            // backing off.
            orbitDirRechooseCd--;
        }

        // 2) Pick a stable radius band (just slightly jittered each repath)
        double minR = (dists.backpedalFrom() != null) ? Math.max(0.5D, dists.backpedalFrom()) : 0.5D;
        // The upper bound is the approach distance, or the current distance when none is set, and
        // is kept at least 0.25 above minR so the band is never empty.
        double maxR = (dists.approachUntil() != null) ? Math.max(minR + 0.25D, dists.approachUntil()) : Math.max(minR + 0.25D, curDistance);

        // Example: backpedal 4, approach 10 and current distance 12 give a band of 4..10, a base
        // radius of 10, and after jitter of up to 1.5 a final radius between 8.5 and 10.
        double baseR = net.minecraft.util.Mth.clamp(curDistance, minR, maxR);
        // nextDouble gives [0,1), so this maps to [-1,1) before scaling by the jitter.
        double jitter = (this.merc.getRandom().nextDouble() * 2.0D - 1.0D) * orbitRadiusJitter;
        // The second clamp keeps the jittered radius inside the band.
        double radius = net.minecraft.util.Mth.clamp(baseR + jitter, minR, maxR);

        // 3) Build a stable “circle position”:
        //    position on radius, then strafe sideways a little (limited)
        net.minecraft.world.phys.Vec3 tPos = target.position();
        // Positions are feet positions, so the goal point keeps the target's height plus the
        // offset's vertical part.
        net.minecraft.world.phys.Vec3 mPos = this.merc.position();

        // Direction from target to merc, so the goal stays on the side the merc is already on.
        net.minecraft.world.phys.Vec3 toMerc = mPos.subtract(tPos);
        // A merc standing exactly on the target would give a zero vector, which cannot be
        // normalized, so +X is used instead.
        if (toMerc.lengthSqr() < 1.0e-6) toMerc = new net.minecraft.world.phys.Vec3(1, 0, 0);
        toMerc = toMerc.normalize();

        // sideways (perpendicular to “away from target” in XZ)
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
        // Crossing with straight up gives a horizontal vector perpendicular to toMerc, flipped by
        // orbitDir to choose the side.
        net.minecraft.world.phys.Vec3 side = toMerc.cross(up).normalize().scale(orbitDir);

        // strafe distance is bounded by configured max
        double strafe = (orbitStrafeMax > 0.0D) ? (this.merc.getRandom().nextDouble() * orbitStrafeMax) : 0.0D;

        // Goal = target + radius along toMerc + strafe sideways; it is recomputed every tick but
        // only sent on repath ticks.
        net.minecraft.world.phys.Vec3 goal = tPos.add(toMerc.scale(radius)).add(side.scale(strafe));

        // 4) Repath cadence only (do NOT recompute constantly)
        if (orbitRepathCd > 0) {
            // Holding the previous path between repaths avoids jitter from a new random point each
            // tick.
            orbitRepathCd--;
            return;
        }

        // If unreachable, try the opposite side once
        if (!this.merc.getNavigation().moveTo(goal.x, goal.y, goal.z, this.speedModifier) && orbitStrafeMax > 0.0D) {
            // If the chosen side cannot be pathed, the mirror point with the strafe negated is
            // tried once.
            net.minecraft.world.phys.Vec3 alt = tPos.add(toMerc.scale(radius)).add(side.scale(-strafe));
            this.merc.getNavigation().moveTo(alt.x, alt.y, alt.z, this.speedModifier);
        }

        // The cooldown is reset whether or not either moveTo succeeded.
        orbitRepathCd = orbitRepathMin + randOffset(orbitRepathMax - orbitRepathMin);
    }

    /**
     * Returns true only while a route is running and owns movement this tick; otherwise the caller
     * falls back to its own movement.
     */
    private boolean tickTeleporterRoute(net.minecraft.core.BlockPos destFeet) {
        // No route in progress means normal pathing handles movement.
        if (!teleporterNavigator.hasRoute()) return false;

        // Advances the route toward the given block.
        var result = teleporterNavigator.tick(destFeet);

        // If we teleported or failed, next tick should replan cleanly
        if (result == MercTeleporterRouteHelper.TickResult.TELEPORTED
                || result == MercTeleporterRouteHelper.TickResult.FAILED) {
            // Zeroed cooldowns let the caller issue fresh approach or leash paths on the very next
            // call.
            this.repathCooldown = 0;
            this.leashRepathCd = 0;
            // After a teleport or failure the route no longer drives movement, so the caller's own
            // movement logic runs.
            return false;
        }

        // RUNNING means we are handling movement/cooldowns
        return result == MercTeleporterRouteHelper.TickResult.RUNNING;
    }

    /**
     * In water the pathfinder is bypassed and the move control is sent straight to the target
     * position; on land a teleporter route is tried before a normal path.
     */
    private boolean moveToLivingWithOptionalTeleporter(LivingEntity target, double speed) {
        if (target == null) return false;
        // Any route and path are dropped first so the direct move is not overridden.
        if (merc.isInWaterOrBubble()) {
            teleporterNavigator.clear();
            merc.getNavigation().stop();
            merc.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
            return true;
        }

        // If we can start a route, do it
        if (teleporterNavigator.tryStart(target.blockPosition())) return true;

        // Otherwise, normal navigation
        return this.merc.getNavigation().moveTo(target, speed);
    }

    /**
     * Same water, teleporter and path order as the living-target variant, aimed at a fixed point
     * such as the leash centre.
     */
    private boolean moveToPosWithOptionalTeleporter(net.minecraft.world.phys.Vec3 pos, double speed) {
        if (pos == null) return false;
        if (merc.isInWaterOrBubble()) {
            teleporterNavigator.clear();
            merc.getNavigation().stop();
            merc.getMoveControl().setWantedPosition(pos.x, pos.y, pos.z, speed);
            return true;
        }
        // The point is turned into the block containing it, since routes work on block positions.
        if (teleporterNavigator.tryStart(net.minecraft.core.BlockPos.containing(pos))) return true;
        return this.merc.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
    }

    // -------------------------------------------------------------------------
    // Focus buffer
    // -------------------------------------------------------------------------

    private void pushFocusSample(Vec3 eyePos) {
        // The newest sample goes on the end and the oldest are trimmed from the front, so
        // peekFocus returns the sample lagging by one less than the buffer length.
        lookBuffer.addLast(eyePos);
        while (lookBuffer.size() > Math.max(1, focusDelayTicks)) lookBuffer.removeFirst();
    }

    // ----------------------------
    // Primary aiming
    // ----------------------------

    private boolean handlePrimaryAiming(LivingEntity target) {
        // Held-still aiming: stand, charge the shot, and fire only at full charge; it returns true
        // on every path so tick() stops after it.
        boolean hasLOS = this.merc.hasLineOfSight(target);
        merc.updateTargetVisibilityFireBlock(target, hasLOS);
        double distance = this.merc.distanceTo(target);

        // During rearm, stop aiming and stop all movement
        if (merc.isAimRearmOn()) {
            // During rearm the merc stands fully still with the trigger up and the aiming flag
            // off.
            if (merc.isAiming()) merc.setAiming(false);
            setTrigger(false);
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
            return true;
        }

        // Close-range swap to secondary when the target is out of sight
        if (!hasLOS && distance <= aimingCloseSwapToSecondaryDist && merc.hasAmmo(MercEntity.WeaponSlot.SECONDARY)) {
            // The slot switch takes effect on the next tick; the trigger is raised here so the
            // primary does not fire on the way out.
            if (merc.isAiming()) merc.setAiming(false);
            merc.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
            setTrigger(false);
            return true;
        }

        // Smooth focus/look buffer
        pushFocusSample(target.getEyePosition());
        // Uses the same delayed look as the ranged path, with the fast turn rate when LOS is held.
        Vec3 focus = peekFocus();
        if (focus != null) updateAimAndSyncBody(focus, hasLOS, 1.0D);

        // Free aim while aiming
        if (this.merc.getMoveControl() instanceof FreeAimMoveControl mc) mc.setFreeAim(true);

        // Server-synced aiming state
        if (!merc.isAiming()) merc.setAiming(true);
        // Charge progress is advanced every aiming tick, including those without LOS.
        merc.tickAiming(target);

        // Must have LOS to charge + shoot
        if (!hasLOS) {
            // Without LOS the merc keeps aiming but walks toward the target using the same repath
            // cadence as ranged approach.
            setTrigger(false);

            // A running teleporter route takes priority over a direct path to the target.
            if (tickTeleporterRoute(target.blockPosition())) return true;

            if (shouldRepathTo(target)) {
                // Unlike the ranged approach, this path uses the configured speed modifier.
                moveToLivingWithOptionalTeleporter(target, this.speedModifier);
                this.lastPathTargetPos = target.position();
                this.lastSelfPos = this.merc.position();
                // Next repath allowed after 12..24 ticks, matching the ranged approach.
                this.repathCooldown = repathIntervalMin + randOffset(repathIntervalMax - repathIntervalMin);
            }
            return true;
        }

        // Stop moving/pathing once we can aim
        teleporterNavigator.clear();
        // Once the target is visible the merc stops moving to hold the aim.
        if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();

        // Fire only once fully aimed (no shooting while charging)
        int maxEff = Math.max(1, merc.aimEffectiveMaxTicks(MercEntity.WeaponSlot.PRIMARY, target));
        // Max(1, ...) above means a zero or negative effective maximum still needs one aim tick;
        // with a maximum of 40, the trigger can go down on the tick aimTicks reaches 40.
        boolean atMax = this.merc.getAimTicks() >= maxEff;

        // Full charge alone is not enough; the merc's own fire gate must also agree.
        if (atMax && this.merc.canFireAtVisibleTargetNow()) {
            setTrigger(true);
            // Marks that the trigger was pulled this tick.
            fireHoldGraceTicks = 1;
        } else {
            // The trigger stays up while charging, so no partial-charge shots are fired.
            setTrigger(false);
        }

        return true;
    }

    @Nullable
    private Vec3 peekFocus() {
        // Null only when the buffer is empty; every caller pushes a sample just before calling.
        return lookBuffer.peekFirst();
    }

    // -------------------------------------------------------------------------
    // Aiming / look handling
    // -------------------------------------------------------------------------

    protected void updateAimAndSyncBody(Vec3 focusPos, boolean hasLOS, double distance) {
        // Aims from the merc's eye toward the delayed focus point.
        Vec3 from = this.merc.getEyePosition();
        Vec3 d = focusPos.subtract(from);

        // atan2(z, x) minus 90 converts to the game's yaw, where 0 faces +Z: a target straight
        // along +Z gives 90 - 90 = 0.
        float aimYaw = (float)(net.minecraft.util.Mth.atan2(d.z, d.x) * (180D / Math.PI)) - 90.0F;
        // Slower turning without LOS keeps the merc from snapping toward a target it cannot see.
        float stepYaw = hasLOS ? yawStepFast : yawStepSlow;

        float curYaw = this.merc.getYRot();
        // approachDegrees turns along the shorter arc by at most the step, so going from 350 to 10
        // degrees with step 24 lands exactly on 10.
        float newYaw = net.minecraft.util.Mth.approachDegrees(curYaw, aimYaw, stepYaw);

        // Let vanilla look handle pitch, but we control yaw smoothly
        this.merc.setYRot(newYaw);
        // A zero yaw speed keeps the look control from turning yaw, leaving it to the code above,
        // while 360 lets pitch move to the target in one tick.
        this.merc.getLookControl().setLookAt(focusPos.x, focusPos.y, focusPos.z, 0.0F, 360.0F);

        // Sync body/head to the new yaw
        this.merc.yBodyRot = newYaw;
        this.merc.yHeadRot = newYaw;
        // Copying into the previous-tick fields stops renderers from interpolating between the old
        // and new yaw.
        this.merc.yBodyRotO = this.merc.yBodyRot;
        this.merc.yHeadRotO = this.merc.yHeadRot;
    }

    // -------------------------------------------------------------------------
    // LOS grace + firing helpers
    // -------------------------------------------------------------------------

    protected boolean updateLosGrace(boolean hasLOS) {
        // Returns whether the merc is still within the LOS grace window; any visible tick resets
        // the count.
        if (hasLOS) {
            losLostTicks = 0;
            return true;
        }
        losLostTicks++;
        // With the default 12, the 12th blind tick is still in grace and the 13th is not.
        return losLostTicks <= maxLosLostTicks;
    }

    /**
     * Single point where this goal raises or lowers the merc's trigger.
     */
    protected void setTrigger(boolean down) {
        this.merc.setCombatTrigger(down);
    }

    protected void applyBackpedalPush(LivingEntity target, @Nullable Double backpedalFromForSlot, double movementSpeed) {
        // No backpedal distance for the slot means no shove.
        if (backpedalFromForSlot == null) return;
        // Only shoves on the ground, so the merc is not flung mid-air.
        if (!this.merc.onGround()) return;

        double dist = this.merc.distanceTo(target);
        // Distance is remeasured here rather than reusing tick()'s value.
        if (dist >= backpedalFromForSlot) return;

        // Example: speed 0.3 and factor 1.0 give 0.045 per tick.
        double strength = movementSpeed * backpedalPushFactor * 0.15D;
        // The away vector includes the height difference, so a target above the merc also tilts
        // the shove downward.
        Vec3 away = this.merc.position().subtract(target.position()).normalize();
        // A small upward part of 0.01 times the strength is added on top of the horizontal push.
        this.merc.push(away.x * strength, 0.01D * strength, away.z * strength);
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    protected int randOffset(int max) {
        // Returns 0..max inclusive, and 0 for any non-positive max, so callers can pass max - min
        // directly.
        return max > 0 ? this.merc.getRandom().nextInt(max + 1) : 0;
    }

    private void nudgeOffGridCenterIfNeeded() {
        // Position changes are made only on the server side.
        if (this.merc.level().isClientSide) return;

        // Fractional parts of X and Z within the current block.
        double fx = this.merc.getX() - Math.floor(this.merc.getX());
        double fz = this.merc.getZ() - Math.floor(this.merc.getZ());

        // An axis counts as centred when its fraction is within 1e-6 of 0.5.
        boolean xCentered = Math.abs(fx - 0.5D) < 1e-6;
        boolean zCentered = Math.abs(fz - 0.5D) < 1e-6;

        // The test reduces to either axis being centred; both X and Z are then shifted.
        if (xCentered && zCentered || xCentered || zCentered) {
            // tiny shove just enough to break perfect-center grid locks
            double eps = 1e-3;
            // A 0.001-block shift on both axes, too small to see, moves the merc off the exact
            // block centre.
            this.merc.setPos(this.merc.getX() + eps, this.merc.getY(), this.merc.getZ() + eps);
        }
    }

    /**
     * Reach = 2 * merc width + target width + extra reach + merc bonus; widths 0.6 and 0.6 with
     * extra 0.5 and no bonus give 2.3, squared 5.29.
     */
    protected double getMeleeReachSqr(LivingEntity target) {
        double reach = this.merc.getBbWidth() * 2.0 + target.getBbWidth() + meleeExtraReach + merc.meleeReachBonusAgainst(target);
        return reach * reach;
    }

    /**
     * Soft mode accepts any living, non-allied target except creative or spectator players.
     */
    private boolean isSoftAllowed(@Nullable LivingEntity e) {
        if (e == null || !e.isAlive()) return false;
        if (this.merc.isAlliedTo(e)) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return true;
    }

    @Nullable
    private Vec3 getLeashCenter() {
        // An unhired merc has no leash centre, so tick() turns leash returning off.
        if (!merc.isHired()) return null;

        MercEntity.OrderMode mode = merc.getOrderMode();
        // In FOLLOW the centre moves with the owner; a missing or dead owner gives no leash.
        if (mode == MercEntity.OrderMode.FOLLOW) {
            LivingEntity owner = merc.getOwner();
            return (owner != null && owner.isAlive()) ? owner.position() : null;
        }

        // PATROL and HOLD use the block centre of the order anchor, if one is set.
        if (mode == MercEntity.OrderMode.PATROL || mode == MercEntity.OrderMode.HOLD) {
            BlockPos a = merc.getOrderAnchorPos();
            return (a != null) ? Vec3.atCenterOf(a) : null;
        }
        // Any other order mode fights without a leash.
        return null;
    }

    /**
     * Shared check for the hold-order rules in distances, navigation and melee.
     */
    protected boolean isHoldOrderActive() {
        return merc.getOrderMode() == MercEntity.OrderMode.HOLD;
    }

    /**
     * Multiplier applied to start-fire distance under a hold order; subclasses can override it.
     */
    protected double startFireScale() { return 1.3; }

    /**
     * Multiplier applied to backpedal distance under a hold order; 0.5 halves it.
     */
    protected double backpedalDistanceScale() { return 0.5; }

    /**
     * Runs in strict order: charging, leash return, hold order, approach, then in-reach spacing
     * and swing; each earlier step returns before the later ones.
     */
    protected void handleMelee(LivingEntity target, @Nullable Vec3 leashCenter, boolean leashReturning) {
        // Computed once, before the charging check, so the look and swing steps share it.
        boolean hasLOS = merc.hasLineOfSight(target);

        // --- Charging: stop pathing and skip the normal melee logic ---
        if (CharginTargeEvents.isCharging(merc)) {
            // While charging, the trigger is kept up and the path dropped so the charge alone
            // moves the merc.
            setTrigger(false);

            if (!this.merc.getNavigation().isDone()) {
                this.merc.getNavigation().stop();
            }

            return; // IMPORTANT: skip normal melee fight line
        }

        // Keep focus smoothing / trigger like other branches
        pushFocusSample(target.getEyePosition());
        // Keeps the same delayed look as the ranged branch.
        Vec3 focus = peekFocus();
        // Fast yaw turning with LOS, slow without.
        if (focus != null) updateAimAndSyncBody(focus, hasLOS, 1.0D);

        // Squared distances match the squared reach from getMeleeReachSqr.
        double distSqr = this.merc.distanceToSqr(target);
        double reachSqr = getMeleeReachSqr(target);

        // spacing thresholds
        getMeleePreferredDistanceSqr(target);
        // With reach 2.3 and factor 0.9, the threshold is 2.07 blocks, squared about 4.28.
        double retreatSqr   = getMeleeRetreatDistanceSqr(target);

        // 1) Leash beats everything: return to leash center (no “hold spot”)
        if (leashReturning && leashCenter != null) {
            // The trigger is kept up in melee; swings go straight through doMeleeAttackNow.
            setTrigger(false);

            // allow opportunistic hit if already in reach AND we have LOS
            if (hasLOS && distSqr <= reachSqr && meleeAttackCooldown <= 0) {
                // A swing while walking back is allowed only when the target is already in reach.
                doMeleeAttackNow(target);
                // Cooldown reset after every swing attempt.
                meleeAttackCooldown = meleeAttackIntervalTicks;
            }

            // Keeps walking back to the centre whether or not a swing happened.
            applyLeashMove(leashCenter);
            // No approach or spacing while returning.
            return;
        }

        // 2) Hold order: stay still, but allow melee swings + gentle spacing (no approach)
        if (isHoldOrderActive()) {
            // Hold order: no approach, but the merc still backs off from crowding and swings.
            setTrigger(false);

            if (meleeSpacingEnabled && distSqr < retreatSqr) {
                // Too close: step away from the target.
                applyMeleeRetreatMove(target);
            } else {
                teleporterNavigator.clear();
                // Otherwise the merc stays where it is.
                if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
            }

            // attack if in reach & cooldown ready & LOS
            if (distSqr <= reachSqr && meleeAttackCooldown <= 0 && hasLOS) {
                // Same swing gate as the normal path, without moving closer.
                doMeleeAttackNow(target);
                // Cooldown reset after the swing attempt.
                meleeAttackCooldown = meleeAttackIntervalTicks;
            }
            return;
        }

        // 3) Approach / repath if we can’t reach
        if (distSqr > reachSqr) {
            // A running teleporter route takes priority while out of reach.
            if (tickTeleporterRoute(target.blockPosition())) {
                // Trigger kept up while the route moves the merc.
                setTrigger(false);
                return;
            }

            // Uses the shared repath check so a moving target does not cause a new path every
            // tick.
            if (shouldRepathTo(target)) {
                moveToLivingWithOptionalTeleporter(target, 1.0D);
                // Melee uses a fixed 12-tick cooldown here instead of the random 12..24 of the
                // ranged approach.
                repathCooldown = 12;
                this.lastPathTargetPos = target.position();
                this.lastSelfPos = this.merc.position();
            } else if (repathCooldown > 0) {
                // Counts the cooldown down on ticks where no repath was issued.
                repathCooldown--;
            }

            // No swing while out of reach.
            setTrigger(false);
            return;
        }

        // 4) In reach: spacing logic
        if (meleeSpacingEnabled && distSqr < retreatSqr) {
            // In reach but inside the retreat threshold: step back.
            applyMeleeRetreatMove(target);
        } else {
            teleporterNavigator.clear();
            // Between the retreat threshold and full reach the merc stands still.
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
        }

        // 5) Attack only if LOS + cooldown ready
        setTrigger(false);

        // Reach is already known here because out-of-reach targets returned earlier, so only
        // cooldown and LOS are checked.
        if (meleeAttackCooldown <= 0 && hasLOS) {
            doMeleeAttackNow(target);
            // The next swing is possible after meleeAttackIntervalTicks ticks.
            meleeAttackCooldown = meleeAttackIntervalTicks;
        }
    }

    /**
     * Swings, picks the crit tier as the stronger of a random roll and the shared resolvers, deals
     * damage once, then records damage and applies recoil only if damage landed.
     */
    private void doMeleeAttackNow(LivingEntity target) {
        // The merc can veto the swing; the caller still resets the cooldown.
        if (!merc.canPerformMeleeAttackNow(target)) return;

        // Spy backstab anim cue
        if (merc instanceof AbstractSpyEntity spy && spy.isBackstabTarget(target)) {
            // Starts the backstab animation for 10 ticks when a spy is behind a valid backstab
            // target.
            spy.setBackstabAnimTicks(10);
        }

        // Swing animation and sound play before damage is worked out.
        this.merc.swing(InteractionHand.MAIN_HAND);
        // Plays on every swing, hit or miss.
        this.merc.playMeleeAttackSound();

        // crits: melee roll + resolvers
        Tf2CritType crit = Tf2CritType.NONE;

        // Random melee crits are rolled only when the merc allows crits for the melee slot.
        if (merc.critsEnabled(MercEntity.WeaponSlot.MELEE)) {
            // Uses the merc's own random source for the roll.
            crit = merc.rollRandomCritTypeForShot(MercEntity.WeaponSlot.MELEE, merc.getRandom());
        }

        // damage origin and hit point
        Vec3 from = merc.getEyePosition();
        // Damage is traced from eye to eye, matching the aim point used above.
        Vec3 hitPos = target.getEyePosition();

        // common crit resolvers
        Tf2CritContext ctx = new Tf2CritContext(
                merc, this.merc, target, null,
                (float) merc.pelletDamage(MercEntity.WeaponSlot.MELEE),
                MercEntity.WeaponSlot.MELEE,
                MercEntity.DamageKind.MELEE
        );

        // max keeps the stronger of the rolled crit and the shared resolver's result.
        crit = crit.max(Tf2Crits.resolveCommon(ctx));

        // The crit flash starts only for a resolved crit of any tier.
        if (crit.isAnyCrit()) merc.beginCritFlashForResolvedCrit();

        // Damage is dealt once per swing; the returned amount decides whether the follow-up below
        // runs.
        double dealt = merc.dealMercDamageOnce(target, MercEntity.WeaponSlot.MELEE, from, hitPos, crit);

        // Zero or negative damage, such as a blocked hit, skips crit tracking and recoil.
        if (dealt > 0.0) {
            merc.recordDealtDamageForCrits((float) dealt);
            // Recoil is scaled by the crit tier's recoil multiplier.
            merc.applyRecoilTotal(target, from, hitPos, MercEntity.WeaponSlot.MELEE, dealt, crit.recoilMultiplier());
        }
    }

    /**
     * Leash walk for melee: a running teleporter route goes first, then a repath on the leash
     * cooldown.
     */
    private void applyLeashMove(Vec3 leashCenter) {
        // A running route owns movement for this tick.
        if (tickTeleporterRoute(net.minecraft.core.BlockPos.containing(leashCenter))) return;

        // Unlike the ranged leash code, a tick that decrements the cooldown never also moves, so a
        // cooldown of 1 waits one extra tick.
        if (leashRepathCd > 0) {
            // Counts down to the next leash repath.
            leashRepathCd--;
            return;
        }

        // Uses the configured speed modifier, as the ranged leash does.
        moveToPosWithOptionalTeleporter(leashCenter, this.speedModifier);
        // Next leash re-send in 10..20 ticks.
        leashRepathCd = leashRepathMin + randOffset(leashRepathMax - leashRepathMin);
    }

    /**
     * Square root of the squared reach, so the spacing factors can be applied to a length.
     */
    protected double getMeleeReach(LivingEntity target) {
        return Math.sqrt(getMeleeReachSqr(target));
    }

    /**
     * Reach scaled by the preferred factor: 2.3 * 1.10 = 2.53 blocks.
     */
    protected double getMeleePreferredDistance(LivingEntity target) {
        return getMeleeReach(target) * meleePreferredFactor;
    }

    /**
     * Reach scaled by the retreat factor: 2.3 * 0.90 = 2.07 blocks.
     */
    protected double getMeleeRetreatDistance(LivingEntity target) {
        return getMeleeReach(target) * meleeRetreatFactor;
    }

    /**
     * Squared form, for comparison with distanceToSqr.
     */
    protected double getMeleePreferredDistanceSqr(LivingEntity target) {
        double d = getMeleePreferredDistance(target);
        return d * d;
    }

    /**
     * Squared form used by handleMelee; 2.07 squared is about 4.28.
     */
    protected double getMeleeRetreatDistanceSqr(LivingEntity target) {
        double d = getMeleeRetreatDistance(target);
        return d * d;
    }

    /**
     * Moves a fixed step directly away from the target, re-issued on a short cooldown of 0..1
     * ticks by default.
     */
    protected void applyMeleeRetreatMove(LivingEntity target) {
        // A teleporter route is dropped so it does not pull the merc back toward the target.
        teleporterNavigator.clear();

        // Skips this tick while the retreat cooldown runs.
        if (meleeRetreatRepathCd > 0) {
            // Counts down to the next retreat step.
            meleeRetreatRepathCd--;
            return;
        }

        // retreat direction = away from target
        Vec3 away = this.merc.position().subtract(target.position());
        // A merc standing on the target's exact position retreats along +X instead of a zero
        // vector.
        if (away.lengthSqr() < 1.0e-6) away = new Vec3(1, 0, 0);
        else away = away.normalize();

        // A small “step away” target
        Vec3 retreatPos = this.merc.position().add(away.scale(meleeRetreatStep));

        // Records whether the retreat move was accepted.
        boolean ok;
        // In water the move control is sent straight to the retreat point, as in the other water
        // movement.
        if (this.merc.isInWaterOrBubble()) {
            // Any path is dropped so it does not override the direct move.
            this.merc.getNavigation().stop();
            this.merc.getMoveControl().setWantedPosition(retreatPos.x, retreatPos.y, retreatPos.z, this.speedModifier);
            ok = true;
        } else {
            // On land the pathfinder may reject the point, for example when it is inside a wall.
            ok = this.merc.getNavigation().moveTo(retreatPos.x, retreatPos.y, retreatPos.z, this.speedModifier);
        }

        // The cooldown resets whether or not the move succeeded.
        meleeRetreatRepathCd = meleeRetreatRepathMin + randOffset(meleeRetreatRepathMax - meleeRetreatRepathMin);

        // A rejected path ends with the merc standing still rather than keeping its old path.
        if (!ok) {
            // If it fails, stop to avoid “stuck jitter”
            if (!this.merc.getNavigation().isDone()) this.merc.getNavigation().stop();
        }
    }
}
