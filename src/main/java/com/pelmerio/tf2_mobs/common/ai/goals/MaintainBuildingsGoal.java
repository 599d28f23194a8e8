/*
 * Drives an engineer-type merc to its sentry and dispenser and strikes them with its melee weapon.
 * Each hit can unsap, advance construction, repair for metal, refill sentry ammo or buy an upgrade
 * point. All building state and metal go through the Ops callbacks, so this goal only chooses
 * targets, moves and swings. canUse and canContinueToUse test the needsWork predicates, start
 * picks a target, and tick walks (possibly over a teleporter route) and then swings on a fixed
 * interval. When its own buildings need nothing, it can fall back to nearby buildings owned by a
 * given UUID, found by a throttled scan.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * T is the engineer, S the sentry type and D the dispenser type; S and D are only ever touched
 * through the matching BuildingCommonOps and BuildingUpgradeOps.
 */
public class MaintainBuildingsGoal<T extends MercEntity, S extends LivingEntity, D extends LivingEntity> extends Goal {

    private final T eng;

    /**
     * Callbacks and tuning for one engineer. of() fills and null-checks the nine required
     * callbacks, and the public fields can be changed afterwards; the owner fields stay null
     * unless set, which keeps owner support off.
     */
    public static final class Ops<S extends LivingEntity, D extends LivingEntity> {

        public Supplier<S> getSentry;
        public Supplier<D> getDispenser;
        public IntSupplier getMetal;
        /**
         * Returns whether the amount was actually taken; the goal treats false as "not paid".
         */
        public IntFunction<Boolean> tryConsumeMetal;
        /**
         * Maps a heal amount to its metal cost; the binary search in tryRepair assumes the cost
         * does not fall as the amount rises.
         */
        public Function<Float, Integer> repairCostFn;
        public BooleanSupplier isMaintainOnCooldown;
        public IntConsumer startMaintainCooldown;

        /**
         * Owner support needs this and both owner classes set, and only runs server-side.
         */
        @Nullable public Supplier<UUID> getOwnerUuid = null;

        /**
         * Counted in calls to tickOwnerScanCooldown, which runs from canUse, canContinueToUse and
         * tick, so it can run down faster than once per game tick.
         */
        public int ownerScanIntervalTicks = 40;
        /**
         * Horizontal half-size of the scan box; values under 4 are raised to 4, and the vertical
         * half-size is fixed at 16.
         */
        public double ownerScanRadius = 40.0;

        @Nullable public Class<? extends LivingEntity> ownerSentryClass = null;
        @Nullable public Class<? extends LivingEntity> ownerDispenserClass = null;

        /**
         * Compared as a square against distanceToSqr, so 2.5 means 6.25.
         */
        public double reachDistance = 2.5;
        /**
         * Values below 1 count as 1; with 5, a hit lands every 6th tick in reach, since the
         * countdown runs 5 ticks before the next swing.
         */
        public int swingIntervalTicks = 5;
        public int constructionTicksPerHit = 20;
        /**
         * Cost of one upgrade point, and also the least metal for which upgradePossibleNow reports
         * work.
         */
        public int metalPerUpgradePoint = 25;
        /**
         * With 8, progress goes 0..7; the hit that would make it 8 resets it to 0 and levels up.
         */
        public int upgradePointsPerLevel = 8;
        public float healPerHitMax = 10f;
        /**
         * An upgrade may be tried once health is at least this fraction of max; otherwise a sentry
         * may still qualify through upgradeAmmoThresholdFrac.
         */
        public float upgradeHpThresholdFrac = 0.75f;
        /**
         * Bullets bought per metal; with maxBulletsPerHit 50 that is at most 10 metal of bullets
         * per hit.
         */
        public int bulletsPerMetal = 5;
        public int maxBulletsPerHit = 50;
        public int maxRocketsPerHit = 5;
        public float upgradeAmmoThresholdFrac = 0.60f;
        /**
         * Passed to startMaintainCooldown after a failed upgrade; values below 1 count as 1.
         */
        public int maintainFailCooldownTicks = 160;

        /**
         * noop() reports no upgrade support, so upgrades stay off until real ops are assigned.
         */
        public BuildingUpgradeOps<S> sentryUpg = BuildingUpgradeOps.noop();
        public BuildingUpgradeOps<D> dispUpg = BuildingUpgradeOps.noop();

        public BuildingCommonOps<S> sentryCommon;
        public BuildingCommonOps<D> dispCommon;

        public static <S extends LivingEntity, D extends LivingEntity> Ops<S, D> of(
                Supplier<S> getSentry,
                Supplier<D> getDispenser,
                IntSupplier getMetal,
                IntFunction<Boolean> tryConsumeMetal,
                Function<Float, Integer> repairCostFn,
                BooleanSupplier isMaintainOnCooldown,
                IntConsumer startMaintainCooldown,
                BuildingCommonOps<S> sentryCommon,
                BuildingCommonOps<D> dispCommon
        ) {
            final Ops<S, D> o = new Ops<>();
            o.getSentry = Objects.requireNonNull(getSentry, "getSentry");
            o.getDispenser = Objects.requireNonNull(getDispenser, "getDispenser");
            o.getMetal = Objects.requireNonNull(getMetal, "getMetal");
            o.tryConsumeMetal = Objects.requireNonNull(tryConsumeMetal, "tryConsumeMetal");
            o.repairCostFn = Objects.requireNonNull(repairCostFn, "repairCostFn");
            o.isMaintainOnCooldown = Objects.requireNonNull(isMaintainOnCooldown, "isMaintainOnCooldown");
            o.startMaintainCooldown = Objects.requireNonNull(startMaintainCooldown, "startMaintainCooldown");
            o.sentryCommon = Objects.requireNonNull(sentryCommon, "sentryCommon");
            o.dispCommon = Objects.requireNonNull(dispCommon, "dispCommon");
            return o;
        }
    }

    /**
     * Per-building adapter. The ammo defaults report zero ammo and a full fill fraction, so a
     * building without ammo (a dispenser) never asks for refills and never qualifies for an
     * upgrade through the ammo threshold.
     */
    public interface BuildingCommonOps<B extends LivingEntity> {
        boolean isUnderConstruction(B b);
        void addConstructionTicks(B b, int ticks);

        int getLevel(B b);
        int getMaxLevel(B b);

        float getHealth(B b);
        float getMaxHealth(B b);
        void setHealth(B b, float hp);

        default float ammoFillFrac(B b) { return 1f; }

        default int getBulletAmmo(B b) { return 0; }
        default int getBulletAmmoMax(B b) { return 0; }
        default void addBullets(B b, int amount) {}

        default int getRocketAmmo(B b) { return 0; }
        default int getRocketAmmoMax(B b) { return 0; }
        default void addRockets(B b, int amount) {}
    }

    /**
     * hasUpgradeSupport gates every upgrade path; progress is stored on the building by the
     * implementer.
     */
    public interface BuildingUpgradeOps<B extends LivingEntity> {
        boolean hasUpgradeSupport();
        int getUpgradeProgress(B b);
        void setUpgradeProgress(B b, int progress);
        void levelUp(B b);

        static <B extends LivingEntity> BuildingUpgradeOps<B> noop() {
            return new BuildingUpgradeOps<B>() {
                @Override public boolean hasUpgradeSupport() { return false; }
                @Override public int getUpgradeProgress(B b) { return 0; }
                @Override public void setUpgradeProgress(B b, int progress) {}
                @Override public void levelUp(B b) {}
            };
        }
    }

    /**
     * Side-effect-free forecast used by needsWork: level below max, health or ammo threshold met,
     * and enough metal for one point.
     */
    private <B extends LivingEntity> boolean upgradePossibleNow(B b, BuildingCommonOps<B> c, boolean checkAmmo) {
        if (c.getLevel(b) >= c.getMaxLevel(b)) return false;
        if (!canAttemptUpgradeNow(b, c, checkAmmo)) return false;
        return ops.getMetal.getAsInt() >= ops.metalPerUpgradePoint;
    }

    private enum Kind { SENTRY, DISP }

    private final Ops<S, D> ops;

    /**
     * targetKind says which of targetS or targetD is in use; setTarget keeps the other one null.
     */
    private Kind targetKind = null;
    private S targetS = null;
    private D targetD = null;

    /**
     * Best owner buildings from the last scan; they can be up to a scan interval old, so every
     * reader rechecks isAlive and needsWork.
     */
    @Nullable private S ownerSentryCached = null;
    @Nullable private D ownerDispCached = null;
    private int ownerScanCooldownTicks = 0;

    private int swingCooldown;

    /**
     * tan(20°) is about 0.364, so at 2 blocks horizontal the look point sits at most about 0.73
     * blocks below eye height.
     */
    private static final float MAINTAIN_MAX_DOWN_DEG = 20.0f;

    /**
     * Follows a route through teleporters to the target; it is cleared whenever the target
     * changes, the goal stops or the engineer is in reach.
     */
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    public MaintainBuildingsGoal(T engineer, Ops<S, D> ops) {
        this.eng = engineer;
        this.ops = ops;

        this.teleporterNavigator =
                new MercTeleporterRouteHelper.Navigator(engineer, 1.0);

        // Claims movement and looking, so goals needing either flag cannot run alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static final double MAINTAIN_MAX_DOWN_TAN = Math.tan(Math.toRadians(MAINTAIN_MAX_DOWN_DEG));

    /**
     * changed selects the success or fail sound; upgradeFailedNoMetal makes tick start the
     * cooldown and stop.
     */
    private static final class HitOutcome {
        boolean changed;
        boolean upgradeFailedNoMetal;
    }

    @Override
    public boolean canUse() {
        if (!eng.isAlive()) return false;
        // Null-checked because the Ops fields are public and may be reassigned after of().
        if (ops.isMaintainOnCooldown != null && ops.isMaintainOnCooldown.getAsBoolean()) return false;

        tickOwnerScanCooldown();

        final S s = ops.getSentry != null ? ops.getSentry.get() : null;
        final D d = ops.getDispenser != null ? ops.getDispenser.get() : null;

        // Short-circuits, so the owner scan only runs when the engineer's own buildings need
        // nothing.
        return hasAnyWork(s, d) || hasAnyOwnerWork();
    }

    @Override
    public boolean canContinueToUse() {
        if (!eng.isAlive()) return false;
        if (ops.isMaintainOnCooldown != null && ops.isMaintainOnCooldown.getAsBoolean()) return false;

        tickOwnerScanCooldown();
        // Only the current target is checked here; a finished target with the other own building
        // still needing work is re-picked inside tick instead.
        return stillNeedsWork() || hasAnyOwnerWork();
    }

    @Override
    public void start() {
        swingCooldown = 0;
        eng.setActiveSlot(MercEntity.WeaponSlot.MELEE);
        pickTargetAndFlag();
    }

    @Override
    public void stop() {
        targetKind = null;
        targetS = null;
        targetD = null;
        swingCooldown = 0;
        teleporterNavigator.clear();
    }

    @Override
    public void tick() {
        tickOwnerScanCooldown();

        // Re-pick when there is no target or the chosen building has died.
        if (targetKind == null
                || (targetKind == Kind.SENTRY
                ? (targetS == null || !targetS.isAlive())
                : (targetD == null || !targetD.isAlive()))) {
            pickTargetAndFlag();
            if (targetKind == null) return;
        }

        final LivingEntity cur = (targetKind == Kind.SENTRY ? targetS : targetD);

        cur.position();

        final Vec3 look = getMaintainLookPointClamped(cur);
        // A turn speed of 360 lets the head snap to the point in one tick.
        eng.getLookControl().setLookAt(look.x, look.y, look.z, 360f, 360f);

        final double dist2 = eng.distanceToSqr(cur);
        final double reach = ops.reachDistance;

        // While walking, the swing countdown is frozen, so the first hit after arriving comes at
        // once if it had reached zero.
        if (dist2 > reach * reach) {
            tickMoveToCurrentBuilding(cur);
            return;
        }

        teleporterNavigator.clear();

        if (swingCooldown > 0) { swingCooldown--; return; }
        // Set before the hit, so even a hit that changes nothing waits a full interval.
        swingCooldown = Math.max(1, ops.swingIntervalTicks);

        eng.swing(InteractionHand.MAIN_HAND);

        final HitOutcome outcome =
                (targetKind == Kind.SENTRY ? applyHitToSentry(targetS) : applyHitToDispenser(targetD));

        // Out of metal for an upgrade: back off for a while instead of swinging uselessly
        if (outcome.upgradeFailedNoMetal) {
            playWrenchFail();
            if (ops.startMaintainCooldown != null) ops.startMaintainCooldown.accept(Math.max(1, ops.maintainFailCooldownTicks));
            // stop() drops the target, and the cooldown just started makes canUse and
            // canContinueToUse fail until it ends.
            stop();
            return;
        }

        if (outcome.changed) playWrenchSuccess();
        else playWrenchFail();

        // Lets one activation move on to the other building once this one is done; if nothing is
        // left, the target becomes null and the next tick returns early.
        if (!stillNeedsWork()) {
            pickTargetAndFlag();
        }
    }

    /**
     * An active teleporter route is ticked first, and a teleport or failure falls back to direct
     * pathing. Without a route, a new path is only requested once vanilla navigation is idle,
     * trying a teleporter route before a direct path.
     */
    private void tickMoveToCurrentBuilding(LivingEntity cur) {
        if (cur == null || !cur.isAlive()) {
            teleporterNavigator.clear();
            return;
        }

        if (teleporterNavigator.hasRoute()) {
            final MercTeleporterRouteHelper.TickResult res =
                    teleporterNavigator.tick(cur.blockPosition());

            if (res == MercTeleporterRouteHelper.TickResult.TELEPORTED
                    || res == MercTeleporterRouteHelper.TickResult.FAILED) {
                moveDirectlyToCurrentBuilding(cur);
            }
            return;
        }

        if (eng.getNavigation().isDone()) {
            if (teleporterNavigator.tryStart(cur.blockPosition())) {
                return;
            }
            moveDirectlyToCurrentBuilding(cur);
        }
    }

    private void moveDirectlyToCurrentBuilding(LivingEntity cur) {
        if (cur == null) return;
        final Vec3 tp = cur.position();
        eng.getNavigation().moveTo(tp.x, tp.y, tp.z, 1.0);
    }

    /**
     * Mirrors tryRefillAmmo without changing anything. For example, with bulletsPerMetal 5 a
     * 7-bullet deficit is one pack, but a 4-bullet deficit is zero packs and does not count as
     * work.
     */
    private boolean canRefillAnyNow(S s, BuildingCommonOps<S> c) {
        int metal = ops.getMetal.getAsInt();
        if (metal <= 0) return false;

        int defR = Math.max(0, c.getRocketAmmoMax(s) - c.getRocketAmmo(s));
        int addR = Math.min(defR, Math.min(ops.maxRocketsPerHit, metal));
        if (addR > 0) return true;

        int defB = Math.max(0, c.getBulletAmmoMax(s) - c.getBulletAmmo(s));
        int perPack = Math.max(1, ops.bulletsPerMetal);
        int maxPacksPerHit = Math.max(0, ops.maxBulletsPerHit / perPack);
        int packsPossible = Math.min(defB / perPack, Math.min(maxPacksPerHit, metal));
        return packsPossible > 0;
    }

    /**
     * Removing a sapper takes the whole hit. Otherwise construction, repair, ammo and upgrade can
     * all happen in one hit, in that order, so repair spends metal first and the upgrade gets what
     * is left.
     */
    private HitOutcome applyHitToSentry(S s) {
        final HitOutcome out = new HitOutcome();
        boolean any = false;

        if (SapperHelper.isSapped(s)) {
            SapperHelper.progressUnsap(s, 2);
            any = true;
            out.changed = any;
            out.upgradeFailedNoMetal = false;
            return out;
        }

        final BuildingCommonOps<S> c = ops.sentryCommon;

        if (c.isUnderConstruction(s)) {
            c.addConstructionTicks(s, ops.constructionTicksPerHit);
            any = true;
        }

        float healed = tryRepair(s, c);
        if (healed > 0f) any = true;

        int ammoMetalUsed = tryRefillAmmo(s, c);
        if (ammoMetalUsed > 0) any = true;

        // isUnderConstruction is asked again here, so if the construction ticks just added finish
        // the building, the same hit may go on to an upgrade point.
        if (!c.isUnderConstruction(s)
                && c.getLevel(s) < c.getMaxLevel(s)
                && canAttemptUpgradeNow(s, c, true)
                && ops.sentryUpg.hasUpgradeSupport()) {

            int need = ops.metalPerUpgradePoint;
            // Upgrade support is checked before metal is taken, so with the noop upgrade ops no
            // metal is spent on upgrade points.
            if (ops.tryConsumeMetal.apply(need)) {
                if (ops.sentryUpg.hasUpgradeSupport()) {
                    int cur = ops.sentryUpg.getUpgradeProgress(s);
                    int next = cur + 1;
                    // Example with 8 points per level: progress 7 plus 1 reaches 8, so progress
                    // resets to 0 and levelUp runs; progress 3 just becomes 4.
                    if (next >= ops.upgradePointsPerLevel) {
                        ops.sentryUpg.setUpgradeProgress(s, 0);
                        if (c.getLevel(s) < c.getMaxLevel(s)) ops.sentryUpg.levelUp(s);
                    } else {
                        ops.sentryUpg.setUpgradeProgress(s, next);
                    }
                    any = true;
                }
            } else {
                // Set even when repair or ammo already changed something this hit; tick then takes
                // the fail path.
                out.upgradeFailedNoMetal = true;
            }
        }

        out.changed = any;
        return out;
    }

    /**
     * Same order as the sentry hit but with no ammo step, and the upgrade gate uses only the
     * health threshold.
     */
    private HitOutcome applyHitToDispenser(D d) {
        final HitOutcome out = new HitOutcome();
        boolean any = false;

        if (SapperHelper.isSapped(d)) {
            SapperHelper.progressUnsap(d, 2);
            any = true;
            out.changed = any;
            out.upgradeFailedNoMetal = false;
            return out;
        }

        final BuildingCommonOps<D> c = ops.dispCommon;

        if (c.isUnderConstruction(d)) {
            c.addConstructionTicks(d, ops.constructionTicksPerHit);
            any = true;
        }

        float healed = tryRepair(d, c);
        if (healed > 0f) any = true;

        if (!c.isUnderConstruction(d)
                && c.getLevel(d) < c.getMaxLevel(d)
                && canAttemptUpgradeNow(d, c, false)
                && ops.dispUpg.hasUpgradeSupport()) {

            int need = ops.metalPerUpgradePoint;
            if (ops.tryConsumeMetal.apply(need)) {
                if (ops.dispUpg.hasUpgradeSupport()) {
                    int cur = ops.dispUpg.getUpgradeProgress(d);
                    int next = cur + 1;
                    if (next >= ops.upgradePointsPerLevel) {
                        ops.dispUpg.setUpgradeProgress(d, 0);
                        if (c.getLevel(d) < c.getMaxLevel(d)) ops.dispUpg.levelUp(d);
                    } else {
                        ops.dispUpg.setUpgradeProgress(d, next);
                    }
                    any = true;
                }
            } else {
                out.upgradeFailedNoMetal = true;
            }
        }

        out.changed = any;
        return out;
    }

    /**
     * Returns the health added. Example: max 150 and hp 100 with healPerHitMax 10 gives canHeal
     * 10; if that costs more metal than is held, a smaller amount is searched for.
     */
    private <B extends LivingEntity> float tryRepair(B b, BuildingCommonOps<B> c) {
        float hp = c.getHealth(b);
        float max = c.getMaxHealth(b);
        // The 1e-4 margin keeps float rounding from treating a full building as damaged.
        if (hp >= max - 1e-4f) return 0f;

        float canHeal = Math.min(ops.healPerHitMax, Math.max(0f, max - hp));
        if (canHeal <= 0f) return 0f;

        int costFull = ops.repairCostFn.apply(canHeal);
        int metal = ops.getMetal.getAsInt();

        float willHeal = canHeal;
        if (metal < costFull) {
            // Binary search for the largest heal amount the available metal can pay for
            float low = 0f, high = canHeal, best = 0f;
            // Twelve halvings narrow the range to canHeal/4096; best starts at 0, so if even the
            // smallest amounts are unaffordable, nothing is healed.
            for (int i = 0; i < 12; i++) {
                float mid = (low + high) * 0.5f;
                int cst = ops.repairCostFn.apply(mid);
                if (cst <= metal) { best = mid; low = mid; }
                else { high = mid; }
            }
            willHeal = best;
        }

        int pay = ops.repairCostFn.apply(willHeal);
        // A zero cost heals without touching metal; if payment fails, health is left unchanged.
        if (pay > 0 && !ops.tryConsumeMetal.apply(pay)) return 0f;

        float newHp = Math.min(max, hp + willHeal);
        c.setHealth(b, newHp);
        return willHeal;
    }

    /**
     * Returns the metal spent. Example: 8 metal, 3 rockets short and 40 bullets short, with 5
     * bullets per metal: 3 rockets use 3 metal, then min(8 packs, 5 metal) gives 5 packs = 25
     * bullets, for 8 metal in total.
     */
    private int tryRefillAmmo(S s, BuildingCommonOps<S> c) {
        int usedMetal = 0;

        int metal = ops.getMetal.getAsInt();
        if (metal <= 0) return 0;

        int curR = c.getRocketAmmo(s);
        int maxR = c.getRocketAmmoMax(s);
        int needR = Math.max(0, maxR - curR);
        int addR = Math.min(needR, ops.maxRocketsPerHit);

        int curB = c.getBulletAmmo(s);
        int maxB = c.getBulletAmmoMax(s);
        int needB = Math.max(0, maxB - curB);
        int addB = Math.min(needB, ops.maxBulletsPerHit);

        // Here addB is still in bullets; a deficit smaller than one pack passes this check but
        // adds no bullets below.
        if (addR <= 0 && addB <= 0) return 0;

        int metalAvail = metal;

        // Rockets cost one metal each and are refilled first
        int rocketsToAdd = Math.min(addR, metalAvail);
        if (rocketsToAdd > 0) {
            c.addRockets(s, rocketsToAdd);
            metalAvail -= rocketsToAdd;
            usedMetal += rocketsToAdd;
        }

        // Bullets are bought in packs of bulletsPerMetal for one metal each
        int perPack = Math.max(1, ops.bulletsPerMetal);
        int bulletsPacksMax = addB / perPack;
        int bulletsPacksAffordable = Math.min(bulletsPacksMax, metalAvail);
        int bulletsToAdd = bulletsPacksAffordable * perPack;

        if (bulletsToAdd > 0) {
            c.addBullets(s, bulletsToAdd);
            metalAvail -= bulletsPacksAffordable;
            usedMetal += bulletsPacksAffordable;
        }

        // Metal is charged in one call after the ammo was added, using the total from both steps.
        if (usedMetal > 0) ops.tryConsumeMetal.apply(usedMetal);
        return usedMetal;
    }

    private <B extends LivingEntity> boolean canAttemptUpgradeNow(B b, BuildingCommonOps<B> c, boolean checkAmmo) {
        if (c.getLevel(b) >= c.getMaxLevel(b)) return false;

        // The max guards against a zero max health. Example: 90/150 = 0.6 is under 0.75, so a
        // sentry then needs an ammo fill of at least 0.60.
        float hpFrac = c.getHealth(b) / Math.max(1e-6f, c.getMaxHealth(b));
        if (hpFrac >= ops.upgradeHpThresholdFrac) return true;

        if (checkAmmo) {
            float ammoFrac = c.ammoFillFrac(b);
            return ammoFrac >= ops.upgradeAmmoThresholdFrac;
        }

        return false;
    }

    /**
     * Both buildings are evaluated, with no short-circuit; missing or dead ones are skipped.
     */
    private boolean hasAnyWork(S s, D d) {
        boolean any = false;
        if (s != null && s.isAlive()) any |= needsWorkS(s);
        if (d != null && d.isAlive()) any |= needsWorkD(d);
        return any;
    }

    private boolean needsWorkS(S b) {
        final BuildingCommonOps<S> c = ops.sentryCommon;

        if (SapperHelper.isSapped(b)) return true;
        if (c.isUnderConstruction(b)) return true;
        // Damage counts as work whenever any metal is held, even if it cannot pay for a full heal.
        if (c.getHealth(b) + 1e-4f < c.getMaxHealth(b)) if (ops.getMetal.getAsInt() > 0) return true;
        if (canRefillAnyNow(b, c)) return true;
        return ops.sentryUpg.hasUpgradeSupport() && upgradePossibleNow(b, c, true);
    }

    private boolean needsWorkD(D b) {
        final BuildingCommonOps<D> c = ops.dispCommon;

        if (SapperHelper.isSapped(b)) return true;
        if (c.isUnderConstruction(b)) return true;
        if (c.getHealth(b) + 1e-4f < c.getMaxHealth(b)) if (ops.getMetal.getAsInt() > 0) return true;
        return ops.dispUpg.hasUpgradeSupport() && upgradePossibleNow(b, c, false);
    }

    // Priority: buildings under construction, then the lowest level, then the closest; falls back to the owner's buildings
    private void pickTargetAndFlag() {
        // Within each tier the sentry is taken first, and the dispenser replaces it only when
        // strictly closer, since closer keeps its first argument on a tie.
        final S s = ops.getSentry != null ? ops.getSentry.get() : null;
        final D d = ops.getDispenser != null ? ops.getDispenser.get() : null;

        LivingEntity best = null;
        Kind bestKind = null;

        if (s != null && s.isAlive() && ops.sentryCommon.isUnderConstruction(s) && needsWorkS(s)) {
            best = s; bestKind = Kind.SENTRY;
        }

        if (d != null && d.isAlive() && ops.dispCommon.isUnderConstruction(d) && needsWorkD(d)) {
            LivingEntity cand = closer(best, d);
            if (cand == d) { best = d; bestKind = Kind.DISP; }
        }

        if (best != null) {
            setTarget(bestKind, s, d);
            return;
        }

        // A missing or dead building gets MAX_VALUE, so it never sets the lowest level. Example:
        // sentry level 2 and dispenser level 1 give minLvl 1; if the dispenser needs no work, the
        // last tier picks the closest building that does.
        final int lvlS = (s != null && s.isAlive()) ? ops.sentryCommon.getLevel(s) : Integer.MAX_VALUE;
        final int lvlD = (d != null && d.isAlive()) ? ops.dispCommon.getLevel(d) : Integer.MAX_VALUE;
        final int minLvl = Math.min(lvlS, lvlD);

        if (lvlS == minLvl && minLvl < Integer.MAX_VALUE && s != null && s.isAlive() && needsWorkS(s)) {
            best = s; bestKind = Kind.SENTRY;
        }
        if (lvlD == minLvl && minLvl < Integer.MAX_VALUE && d != null && d.isAlive() && needsWorkD(d)) {
            LivingEntity cand = closer(best, d);
            if (cand == d) { best = d; bestKind = Kind.DISP; }
        }

        if (best != null) {
            setTarget(bestKind, s, d);
            return;
        }

        if (s != null && s.isAlive() && needsWorkS(s)) {
            best = closer(best, s);
            if (best == s) bestKind = Kind.SENTRY;
        }
        if (d != null && d.isAlive() && needsWorkD(d)) {
            LivingEntity cand = closer(best, d);
            if (cand == d) { best = d; bestKind = Kind.DISP; }
        }

        // bestKind is null here when neither building needs work, which clears the target before
        // the owner fallback is tried.
        setTarget(bestKind, s, d);
        if (targetKind != null) return;

        pickTargetFromOwnerIfNeeded();
    }

    private void setTarget(Kind k, S s, D d) {
        this.targetKind = k;
        this.targetS = (k == Kind.SENTRY) ? s : null;
        this.targetD = (k == Kind.DISP) ? d : null;
        // Any route belonged to the previous target, so it is dropped.
        teleporterNavigator.clear();
    }

    private boolean stillNeedsWork() {
        if (targetKind == Kind.SENTRY) return targetS != null && targetS.isAlive() && needsWorkS(targetS);
        if (targetKind == Kind.DISP) return targetD != null && targetD.isAlive() && needsWorkD(targetD);
        return false;
    }

    /**
     * Null-tolerant nearest pick by squared distance; equal distances keep a.
     */
    private LivingEntity closer(LivingEntity a, LivingEntity b) {
        if (b == null) return a;
        if (a == null) return b;
        double da = eng.distanceToSqr(a);
        double db = eng.distanceToSqr(b);
        return (db < da) ? b : a;
    }

    // Look at the building's middle, but never further down than MAINTAIN_MAX_DOWN_DEG below horizontal
    private Vec3 getMaintainLookPointClamped(LivingEntity building) {
        // Aims at half the building's bounding-box height above its feet.
        Vec3 target = building.position().add(0.0, building.getBbHeight() * 0.5, 0.0);
        Vec3 eye = eng.getEyePosition();

        Vec3 d = target.subtract(eye);
        double hx = d.x;
        double hz = d.z;
        double hLen = Math.sqrt(hx * hx + hz * hz);
        // When the engineer is almost straight above or below, the horizontal distance would make
        // the clamp zero, so the point is moved 0.4 blocks along its horizontal facing (or +Z if
        // it faces straight up or down).
        if (hLen < 1.0e-6) {
            Vec3 f = eng.getLookAngle();
            Vec3 fH = new Vec3(f.x, 0.0, f.z);
            if (fH.lengthSqr() < 1.0e-6) fH = new Vec3(0.0, 0.0, 1.0);
            fH = fH.normalize().scale(0.4);
            target = new Vec3(eye.x + fH.x, target.y, eye.z + fH.z);
            d = target.subtract(eye);
            hx = d.x;
            hz = d.z;
            hLen = Math.sqrt(hx * hx + hz * hz);
        }

        // minY is negative; a point lower than that is raised to exactly the limit angle, while
        // points above eye height are never changed.
        double minY = -MAINTAIN_MAX_DOWN_TAN * hLen;
        if (d.y < minY) {
            target = new Vec3(target.x, eye.y + minY, target.z);
        }
        return target;
    }

    private void playWrenchSuccess() {
        if (eng.level().isClientSide) return;
        float pitch = 1.0f;
        eng.level().playSound(
                null,
                eng.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_SUCCESS.get(),
                SoundSource.NEUTRAL,
                0.4f,
                pitch
        );
    }

    private void playWrenchFail() {
        if (eng.level().isClientSide) return;
        float pitch = 1.0f;
        eng.level().playSound(
                null,
                eng.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_FAIL.get(),
                SoundSource.NEUTRAL,
                0.4f,
                pitch
        );
    }

    private void tickOwnerScanCooldown() {
        if (ownerScanCooldownTicks > 0) ownerScanCooldownTicks--;
    }

    /**
     * All three settings must be present, and scans only run server-side.
     */
    private boolean ownerSupportEnabled() {
        return ops.getOwnerUuid != null
                && ops.ownerSentryClass != null
                && ops.ownerDispenserClass != null
                && !eng.level().isClientSide;
    }

    /**
     * Only buildings that are MercEntity instances with an equal owner UUID count; others are
     * never owned.
     */
    private boolean isOwnedBy(LivingEntity b, UUID owner) {
        if (b == null || owner == null) return false;

        if (b instanceof MercEntity m) {
            UUID u = m.getOwnerUUID();
            return u != null && u.equals(owner);
        }
        return false;
    }

    private void scanOwnerBuildingsIfNeeded() {
        if (!ownerSupportEnabled()) return;

        // The countdown is reset before scanning, so the interval holds even when the owner is
        // null or nothing is found.
        if (ownerScanCooldownTicks > 0) return;
        ownerScanCooldownTicks = Math.max(1, ops.ownerScanIntervalTicks);

        UUID owner = ops.getOwnerUuid.get();
        // A missing owner clears both caches, so stale buildings of an earlier owner are not kept.
        if (owner == null) {
            ownerSentryCached = null;
            ownerDispCached = null;
            return;
        }

        double r = Math.max(4.0, ops.ownerScanRadius);
        // With the default radius of 40, the box around the engineer's block is 81 blocks across
        // and 33 blocks tall.
        AABB box = new AABB(eng.blockPosition()).inflate(r, 16, r);

        S bestS = null;
        double bestSD = Double.POSITIVE_INFINITY;

        @SuppressWarnings("unchecked")
        Class<S> sentryCls = (Class<S>) ops.ownerSentryClass;
        if (sentryCls != null) {
            for (S s : eng.level().getEntitiesOfClass(sentryCls, box, e -> e != null && e.isAlive())) {
                // Results must also be the mod's sentry or dispenser base type, besides the
                // configured class.
                if (!(s instanceof AbstractSentryEntity)) continue;
                if (!isOwnedBy(s, owner)) continue;
                if (!needsWorkS(s)) continue;

                double d = eng.distanceToSqr(s);
                if (d < bestSD) { bestSD = d; bestS = s; }
            }
        }

        D bestD = null;
        double bestDD = Double.POSITIVE_INFINITY;

        @SuppressWarnings("unchecked")
        Class<D> dispCls = (Class<D>) ops.ownerDispenserClass;
        if (dispCls != null) {
            for (D d : eng.level().getEntitiesOfClass(dispCls, box, e -> e != null && e.isAlive())) {
                if (!(d instanceof AbstractDispenserEntity)) continue;
                if (!isOwnedBy(d, owner)) continue;
                if (!needsWorkD(d)) continue;

                double dist = eng.distanceToSqr(d);
                if (dist < bestDD) { bestDD = dist; bestD = d; }
            }
        }

        // Both caches are replaced on every scan, becoming null when no owned building nearby
        // needs work.
        ownerSentryCached = bestS;
        ownerDispCached = bestD;
    }

    /**
     * Rechecks liveness and needs, since the cache can be up to one scan interval old.
     */
    private boolean hasAnyOwnerWork() {
        if (!ownerSupportEnabled()) return false;
        scanOwnerBuildingsIfNeeded();

        boolean any = false;
        if (ownerSentryCached != null && ownerSentryCached.isAlive()) any |= needsWorkS(ownerSentryCached);
        if (ownerDispCached != null && ownerDispCached.isAlive()) any |= needsWorkD(ownerDispCached);
        return any;
    }

    /**
     * Applies the same three tiers as pickTargetAndFlag to the cached owner buildings; with owner
     * support off, it just clears the target.
     */
    private void pickTargetFromOwnerIfNeeded() {
        if (!ownerSupportEnabled()) {
            setTarget(null, null, null);
            return;
        }

        scanOwnerBuildingsIfNeeded();

        S s = (ownerSentryCached != null && ownerSentryCached.isAlive()) ? ownerSentryCached : null;
        D d = (ownerDispCached != null && ownerDispCached.isAlive()) ? ownerDispCached : null;

        // Dead cached buildings are dropped at once rather than waiting for the next scan.
        if (s == null) ownerSentryCached = null;
        if (d == null) ownerDispCached = null;

        LivingEntity best = null;
        Kind bestKind = null;

        if (s != null && ops.sentryCommon.isUnderConstruction(s) && needsWorkS(s)) { best = s; bestKind = Kind.SENTRY; }
        if (d != null && ops.dispCommon.isUnderConstruction(d) && needsWorkD(d)) {
            LivingEntity cand = closer(best, d);
            if (cand == d) { best = d; bestKind = Kind.DISP; }
        }
        if (best != null) { setTarget(bestKind, s, d); return; }

        final int lvlS = (s != null) ? ops.sentryCommon.getLevel(s) : Integer.MAX_VALUE;
        final int lvlD = (d != null) ? ops.dispCommon.getLevel(d) : Integer.MAX_VALUE;
        final int minLvl = Math.min(lvlS, lvlD);

        if (lvlS == minLvl && minLvl < Integer.MAX_VALUE && s != null && needsWorkS(s)) { best = s; bestKind = Kind.SENTRY; }
        if (lvlD == minLvl && minLvl < Integer.MAX_VALUE && d != null && needsWorkD(d)) {
            LivingEntity cand = closer(best, d);
            if (cand == d) { best = d; bestKind = Kind.DISP; }
        }
        if (best != null) { setTarget(bestKind, s, d); return; }

        if (s != null && needsWorkS(s)) { best = closer(best, s); if (best == s) bestKind = Kind.SENTRY; }
        if (d != null && needsWorkD(d)) { LivingEntity cand = closer(best, d); if (cand == d) { best = d; bestKind = Kind.DISP; } }

        // Leaves the target null when no owner building needs work, and the next tick then returns
        // early.
        setTarget(bestKind, s, d);
    }
}
