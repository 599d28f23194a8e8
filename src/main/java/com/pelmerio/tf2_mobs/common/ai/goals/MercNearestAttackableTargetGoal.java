/*
 * Selects a combat target for a mob: it picks the nearest eligible living entity of one class,
 * ranking candidates first by tier and then by squared distance, and keeps the runner-up in cached
 * so it can switch quickly. canUse adopts the mob's existing target or runs a full scan. After
 * that, tick adopts forced targets, calls quickValidateAndMaybeSwitch on every tick, and runs a
 * full scan and pushes current onto the mob whenever scanCooldown runs out. The goal shares
 * current, cached and two grace counters across calls, and each isCurrentStillValid call advances
 * those counters. In PASSIVE aggro mode every path accepts only targets that
 * MercEntity.isForcedTarget reports. Front-only filtering tests the horizontal half-plane of the
 * head yaw, with a grace window and an exception for things close behind.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * MercNearestAttackableTargetGoal
 *
 * Mirrors Vanilla's NearestAttackableTargetGoal, but:
 *  - Applies local scanning and horizontal-hemisphere (front-view) filtering at the point each entity
 *    becomes the current target (canUse/canContinueToUse and event-driven paths).
 *
 * Notes:
 *  - TF2 relations: enemies are preferred, allies of the same team are excluded from candidates.
 *  - Front-only uses horizontal hemisphere (ignores Y). When enabled and the current target stays out of
 *    the hemisphere longer than the grace window, it is dropped and the next scan picks someone in front.
 */
public class MercNearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    /**
     * Passed through reducedTickDelay in the constructor to give baseRandomInterval, the unlocked
     * scan period used by nextScanInterval.
     */
    private static final int DEFAULT_RANDOM_INTERVAL = 10;

    protected final Class<T> targetType;
    protected final int baseRandomInterval;

    /**
     * current is the locked target; cached is the runner-up from the last full scan, kept only
     * when its tier is 1 or lower.
     */
    @Nullable protected LivingEntity current;
    @Nullable protected LivingEntity cached;
    /**
     * Records the runner-up's squared distance at scan time; quickValidateAndMaybeSwitch measures
     * both distances afresh instead of reading it.
     */
    protected double cachedDistSqr = Double.MAX_VALUE;

    /**
     * Combat conditions that use the extra predicate as selector. Its range is reset from follow
     * range before each scan, and it is consulted only for candidates that are not config-forced,
     * not enemy team, and not seen in aggressive mode.
     */
    private final TargetingConditions scanCond;
    private final boolean mustSee;
    private final boolean mustReach;

    private int scanCooldown = 0;

    // Scan tuning
    private double lockedRescanFactor = 4.0;
    /**
     * The comparison uses squared distances, so at 0.85 with current 10 blocks away (d² 100),
     * cached must be under d² 85, about 9.22 blocks, before a switch happens.
     */
    private double switchHysteresis = 0.85;
    private boolean frontOnly = true;     // 默认：仅锁定前方（水平半球）目标
    /**
     * The vertical half-extent of the search box is range times this factor; with follow range 16
     * the box grows 16 horizontally and 8 vertically.
     */
    private double verticalFactor = 0.5;

    // ✅ 前后容错（Front-Grace）
    private int frontGraceMaxTicks = 20; // 连续“非前方”多少 tick 才解锁；默认 ~1秒；设为 0 则不容错
    /**
     * Reset in start, switchTo, whenever the target is ahead, or when back-sense passes. Because
     * the test is a strict greater-than, with 20 it is the 21st consecutive behind check that
     * fails.
     */
    private int frontLostTicks = 0;      // 内部计数：当前是否已离开“前方”并累计了多久

    // ✅ 后方近身感知
    private double backSenseRange = 5.0; // 允许“后方近身”识别的范围（玩家与 MercEntity 不触发）

    /* LoS grace (E) */
    private int losLostTicks = 0;          // 连续无 LoS（或身体不可见）的 tick 数
    /**
     * A missing line of sight and zero visibility count alike; with 100, the 101st consecutive
     * failing check invalidates the target. There is no setter, so only code changes move it.
     */
    private int maxLosLostTicks = 100;      // 容忍多少 tick 的无 LoS（20=1s，40=2s）

    // 可选额外过滤
    @Nullable private final Predicate<LivingEntity> extraPredicate;

    /* ===== Constructors (保持与 Vanilla 一致) ===== */
    public MercNearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, false, null);
    }
    public MercNearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> predicate) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, false, predicate);
    }
    public MercNearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, mustReach, null);
    }
    /**
     * mustSee and mustReach are stored locally as well as handed to TargetGoal, because the
     * overridden checks below read them directly. Only the TARGET flag is claimed.
     */
    public MercNearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> predicate) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        this.baseRandomInterval = reducedTickDelay(randomInterval);
        this.extraPredicate = predicate;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));

        this.scanCond = TargetingConditions.forCombat().selector(predicate);

        // The range must be set before the first test; it is set again before every scan because
        // the follow range attribute can change.
        refreshScanRange();
        if (!mustSee) this.scanCond.ignoreLineOfSight();
    }

    /* ===== Config APIs ===== */
    public MercNearestAttackableTargetGoal<T> setFrontOnly(boolean v) { this.frontOnly = v; return this; }
    /**
     * Clamped to at least 0; a factor of 0 leaves only the mob's own box height vertically.
     */
    public MercNearestAttackableTargetGoal<T> setVerticalFactor(double f) { this.verticalFactor = Math.max(0.0, f); return this; }
    /**
     * Clamped to at least 1, so locking a target never shortens the rescan interval.
     */
    public MercNearestAttackableTargetGoal<T> setLockedRescanFactor(double mul) { this.lockedRescanFactor = Math.max(1.0, mul); return this; }
    /**
     * Clamped to [0.1, 0.999], so a switch always needs cached to be strictly closer than current.
     */
    public MercNearestAttackableTargetGoal<T> setSwitchHysteresis(double factorLT1) { this.switchHysteresis = Math.min(0.999, Math.max(0.1, factorLT1)); return this; }

    // ✅ 前方容错配置
    /** 连续多少 tick 允许“不在前方”再解锁。默认 20（约 1 秒）。设为 0 表示不容错（立即解锁）。 */
    public MercNearestAttackableTargetGoal<T> setFrontGraceTicks(int ticks) {
        this.frontGraceMaxTicks = Math.max(0, ticks);
        return this;
    }

    /** 后方近身直通范围（方块）。默认 5.0，小于等于 0 关闭该特性。 */
    public MercNearestAttackableTargetGoal<T> setBackSenseRange(double blocks) {
        // Every use checks backSenseRange greater than 0, so the 0 allowed by this clamp disables
        // back-sense entirely.
        this.backSenseRange = Math.max(0.0, blocks);
        return this;
    }

    private void refreshScanRange() {
        scanCond.range(this.getFollowDistance());
    }

    /* ===== Lifecycle ===== */
    @Override
    public void tick() {
        // A forced target set on the mob from outside (a tablet order, a patient's attacker)
        // becomes current instead of being overwritten below.
        LivingEntity ext = mob.getTarget();
        // isForcedInPassive is checked in every aggro mode here, so only a target the MercEntity
        // reports as forced is adopted this way; any other outside target is left for scans to
        // overwrite.
        if (ext != null && ext != current && ext.isAlive() && isForcedInPassive(ext)) switchTo(ext);

        // Passive模式：仅允许强制目标存在；若目标不存在则清理 current/target，阻断自动寻敌
        if (isPassive()) {
            // In passive mode, a dead or unforced current is dropped and the mob's target is
            // cleared too, so the mob stops attacking at once.
            if (current != null && (!current.isAlive() || !isForcedInPassive(current))) {
                current = null; cached = null; cachedDistSqr = Double.MAX_VALUE;
                mob.setTarget(null);
            }
            // 如果被强制存在： current 可能已被 canUse() 指定；这里不做额外搜索
        }

        // 统一维护：事件驱动快速校验 + 定期扫描
        if (scanCooldown > 0) scanCooldown--;

        // Runs every tick before the periodic scan, so an invalid current is dropped or replaced
        // by cached without waiting for a rescan.
        quickValidateAndMaybeSwitch();

        if (scanCooldown <= 0) {
            refreshScanRange();
            fullScanAndPick();
            scanCooldown = nextScanInterval();
            // The mob's target is pushed only when a scan leaves current non-null; when current is
            // cleared, canContinueToUse returns false and the goal ends.
            if (current != null) mob.setTarget(current);
        }
    }

    /**
     * The scanCooldown set here stops tick from repeating the scan straight after the goal starts.
     */
    @Override
    public boolean canUse() {
        // Passive模式：只接受强制目标，不执行普通权限筛选
        if (isPassive()) {
            LivingEntity ext = mob.getTarget();
            // In passive mode, the mob's own target is accepted only if it is forced; otherwise
            // the scan can yield only forced candidates.
            if (ext != null && ext.isAlive() && isForcedInPassive(ext)) {
                current = ext; cached = null; cachedDistSqr = Double.MAX_VALUE;
                return true;
            }
            // 无外部强制目标：扫描时也只会接受强制目标
            refreshScanRange();
            fullScanAndPick();
            scanCooldown = nextScanInterval();
            return current != null; // 只能返回“强制目标”
        }

        LivingEntity ext = mob.getTarget();
        // Outside passive mode, any living mob target is adopted without eligibility checks;
        // quickValidateAndMaybeSwitch checks it on the next tick.
        if (ext != null && ext.isAlive()) {
            current = ext; cached = null; cachedDistSqr = Double.MAX_VALUE;
            return true;
        }

        refreshScanRange();
        fullScanAndPick();

        scanCooldown = nextScanInterval();
        return current != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Passive模式：不继续使用本目标（完全取消战斗）
        if (isPassive()) return false;

        // Only liveness is checked here; range, sight, front and team checks run in tick, which
        // nulls current and so ends the goal.
        if (current == null || !current.isAlive()) return false;

        return true;
    }

    @Override
    public void start() {
        // ✅ 进入战斗时把容错计数清零
        frontLostTicks = 0;
        // Both grace windows start fresh for each engagement, so counts left from an earlier
        // target cannot drop this one early.
        losLostTicks = 0;
        mob.setTarget(current);
        super.start();
    }

    // 统一的切换入口
    private void switchTo(LivingEntity next) {
        // Clearing cached means a new runner-up comes only from the next full scan.
        current = next;
        cached = null;
        cachedDistSqr = Double.MAX_VALUE;
        frontLostTicks = 0;
        losLostTicks = 0;
        mob.setTarget(current);
    }

    @Override
    public void stop() {
        // Vanilla 的 stop() 里会清理 target：mob.setTarget(...)，我们一般不抢实现；这里保持父类行为即可。
        super.stop();
    }

    /* ===== Internal scanning/choosing ===== */

    /** 在 followDistance 决定的扫描盒内全量扫描一次（候选再受 followDistance * visibility 的可见度限制） */
    protected void fullScanAndPick() {
        // current is not cleared before the scan; pickBestFromList overwrites it and may fall back
        // to prev.
        LivingEntity prev = current;
        cached = null;
        cachedDistSqr = Double.MAX_VALUE;

        double range = this.getFollowDistance();
        AABB box = this.getTargetSearchArea(range);
        net.minecraft.world.level.Level lvl = mob.level();

        // Only living entities of targetType in the box are fetched, so targetType restricts
        // candidates.
        List<T> list = (List<T>) lvl.getEntitiesOfClass(
                targetType, box, e -> e != null && e.isAlive() && e != mob
        );

        pickBestFromList(list, prev);
    }

    private boolean isForcedInPassive(LivingEntity e) {
        if (mob instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity merc)
            return merc.isForcedTarget(e);
        return false;
    }

    /**
     * 在候选中选出最佳目标。
     * 若 prevLocked 不为 null，则在找不到新的合法目标时回退维持当前目标（容错窗口）。
     */
    protected void pickBestFromList(List<T> list, @Nullable LivingEntity prevLocked) {
        // Example pass: A (tier 0, d² 100) becomes best; B (tier 1, d² 25) becomes second; C (tier
        // 0, d² 64) displaces A to second. The result is current C and cached A.
        double rangeSqr = this.getFollowDistance() * this.getFollowDistance();

        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        int bestTier = Integer.MAX_VALUE;

        LivingEntity second = null;
        double secondD2 = Double.MAX_VALUE;
        int secondTier = Integer.MAX_VALUE;

        for (T cand : list) {
            if (!isCandidateEligible(cand, rangeSqr)) continue;

            int tier = targetTier(cand);
            double d2 = mob.distanceToSqr(cand);

            if (tier < bestTier || (tier == bestTier && d2 < bestD2)) {
                second = best; secondD2 = bestD2; secondTier = bestTier;
                best = cand; bestD2 = d2; bestTier = tier;
            } else if (tier < secondTier || (tier == secondTier && d2 < secondD2)) {
                second = cand; secondD2 = d2; secondTier = tier;
            }
        }

        // Only tiers -1 to 1 can become current; an eligible tier-2 entity is never locked, and a
        // tier-2 runner-up is not cached.
        if (best != null && bestTier <= 1) {
            current = best;
            cached = (secondTier <= 1) ? second : null;
            cachedDistSqr = (secondTier <= 1) ? secondD2 : Double.MAX_VALUE;
            return;
        }

        // This fallback calls isCurrentStillValid, which advances the grace counters a second time
        // in a tick where quickValidateAndMaybeSwitch already called it.
        if (prevLocked != null && isCurrentStillValid(prevLocked)) {
            current = prevLocked;
            cached = null;
            cachedDistSqr = Double.MAX_VALUE;
        } else {
            current = null;
            cached = null;
            cachedDistSqr = Double.MAX_VALUE;
        }
    }

    /** 快速校验“当前锁定目标”，以及在合适时执行“就近热切换”（当前为 null 时直接切换；若当前存在，仅当明显更近才切）。 */
    protected void quickValidateAndMaybeSwitch() {
        // Only the field is cleared here, not the mob's target; the promotion below or the next
        // scan decides what follows.
        if (current != null && !isCurrentStillValid(current)) {
            current = null;
        }
        if (current == null && cached != null && isValidAndInRange(cached)) {
            switchTo(cached);
            return;
        }
        if (current != null && cached != null) {
            if (!isValidAndInRange(cached)) {
                cached = null; cachedDistSqr = Double.MAX_VALUE;
                return;
            }
            double curD2 = mob.distanceToSqr(current);
            double newD2 = mob.distanceToSqr(cached);
            // A forced current is never displaced by an unforced cached, however close that one
            // is.
            boolean keepForced = isForcedInPassive(current) && !isForcedInPassive(cached);
            if (!keepForced && newD2 < curD2 * switchHysteresis) {
                switchTo(cached);
            }
        }
    }

    /** 校验当前锁定目标是否仍合法（会应用 front-only / aggressive / 强制盟友等所有额外条件）
     *  ✅ front-only 下支持“连续离开前方的容错窗口”。超过窗口才判定为无效。
     *  ✅ backSenseRange 内的可后方感知实体在“后方近身”时直接通过前方限制，但仍需 LoS。
     */
    protected boolean isCurrentStillValid(LivingEntity e) {
        // Unlike candidate admission, range here is the full follow range, not scaled by
        // visibility. At visibility 0.5 and follow 16, a newcomer must be within 8 blocks, but a
        // locked target stays valid to 16.
        if (e == null || !e.isAlive()) return false;
        // Passive模式：仅保留强制目标
        if (isPassive()) {
            return isForcedInPassive(e);
        }
        // 交给 MercEntity 的总过滤
        if (mob instanceof MercEntity merc) {
            if (!merc.isValidCombatTarget(e)) return false;
        }

        double rangeSqr = this.getFollowDistance() * this.getFollowDistance();
        if (mob.distanceToSqr(e) > rangeSqr) return false;

        // A：可见度（伪装系数）为 0 视为看不到身体，与丢失 LoS 一样累计容忍 tick
        double visibility = e.getVisibilityPercent(mob);
        boolean hasVisibleBody = visibility > 0.0;

        // ✅ E：LoS grace（允许短暂无 LoS 的容忍窗口）；mustSee == false 时不要求 LoS
        boolean hasLoS = !mustSee || mob.hasLineOfSight(e);
        // With mustSee false only visibility counts; a visible body with line of sight clears the
        // counter, and anything else uses up the grace window.
        if (hasLoS && hasVisibleBody) {
            losLostTicks = 0; // 一旦恢复，清零
        } else if (++losLostTicks > maxLosLostTicks) {
            return false; // ✅ 超过容忍窗口 → 判失效
        }

        // Front-only with grace + back sense allowance
        double dx = e.getX() - mob.getX();
        double dz = e.getZ() - mob.getZ();
        // The forward vector from head yaw: yaw 0 gives (0, 1), facing +Z, and yaw 90 gives (-1,
        // 0). The sign of the dot product tells ahead from behind.
        float yaw = mob.getYHeadRot();
        float yawRad = yaw * ((float)Math.PI / 180F);
        double fx = -Mth.sin(yawRad);
        double fz =  Mth.cos(yawRad);
        double dot = dx * fx + dz * fz;

        if (frontOnly) {
            if (dot < 0.0) {
                if (canBackSense(e)
                        && backSenseRange > 0
                        && mob.distanceToSqr(e) <= backSenseRange * backSenseRange) {
                    // A close entity behind the mob fails at once without line of sight, even when
                    // mustSee is false, and gets no grace ticks.
                    if (!mob.hasLineOfSight(e)) {
                        return false;
                    }
                    frontLostTicks = 0;
                } else if (++frontLostTicks > frontGraceMaxTicks) {
                    return false;
                }
            } else {
                frontLostTicks = 0;
            }
        }

        // 配置强制、明确敌方或攻击意愿开启时跳过额外过滤
        boolean configForced = isConfigForcedTarget(e);
        // The extra predicate applies only to ordinary targets; scanCond is not rechecked for a
        // locked target.
        boolean forceEnemy = tf2Relation(e) > 0; // 明确是敌方阵营
        boolean aggressive = isAggressive();

        if (!configForced && !forceEnemy && !aggressive) {
            if (extraPredicate != null && !extraPredicate.test(e)) return false;
        }

        if (mustReach) {
            var nav = mob.getNavigation();
            // A path is built on every call; a mob with no navigation skips the reach check.
            if (nav != null && !(nav.createPath(e, 0) instanceof Path p && p.canReach())) return false;
        }

        // 若处于 LoS 容忍窗口内，我们视作仍“有效”
        return true;
    }

    /** 配置中始终视为合法目标的实体（由 MercEntity.isAlwaysValidTarget() 决定）。 */
    protected boolean isConfigForcedTarget(LivingEntity e) {
        return MercEntity.isAlwaysValidTarget(e);
    }

    /** 目标扫描盒：水平方向扩展 range，垂直方向扩展 range * verticalFactor。 */
    protected AABB getTargetSearchArea(double range) {
        // The box grows from the mob's own bounding box; a negative factor is treated as 0.
        double v = Math.max(0.0, range * verticalFactor);
        return this.mob.getBoundingBox().inflate(range, v, range);
    }

    // ===== AggroMode helpers & tier override =====
    private com.pelmerio.tf2_mobs.common.world.entity.MercEntity.AggroMode aggroMode() {
        // A mob that is not a MercEntity counts as NEUTRAL, so passive and aggressive rules never
        // apply to it.
        return (mob instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity merc)
                ? merc.getAggroMode()
                : com.pelmerio.tf2_mobs.common.world.entity.MercEntity.AggroMode.NEUTRAL;
    }
    private boolean isPassive() {
        return aggroMode() == com.pelmerio.tf2_mobs.common.world.entity.MercEntity.AggroMode.PASSIVE;
    }
    private boolean isAggressive() {
        return aggroMode() == com.pelmerio.tf2_mobs.common.world.entity.MercEntity.AggroMode.AGGRESSIVE;
    }

    /** 按 TF2 阵营判断关系：敌方 1，同队 -1，无阵营或非 MercEntity 为 0 */
    private int tf2Relation(LivingEntity other) {
        if (!(mob instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity)) return 0;
        com.pelmerio.tf2_mobs.common.team.Tf2Team my = com.pelmerio.tf2_mobs.common.team.Tf2Teams.getTeam(mob);
        com.pelmerio.tf2_mobs.common.team.Tf2Team his = com.pelmerio.tf2_mobs.common.team.Tf2Teams.getTeam(other);
        // Returns 0 for non-MercEntity mobs and for teamless entities, so only two known teams
        // yield ally (-1) or enemy (1).
        if (my == com.pelmerio.tf2_mobs.common.team.Tf2Team.NONE || his == com.pelmerio.tf2_mobs.common.team.Tf2Team.NONE) return 0;
        return (my == his) ? -1 : 1;
    }

    /* ===== Shared filters ===== */
    protected boolean isCandidateEligible(LivingEntity cand, double rangeSqr) {
        // In passive mode only forced status is checked; range, visibility, front, sight and reach
        // are all skipped.
        if (cand == null || cand == mob || !cand.isAlive()) return false;
        // Passive模式：仅接受强制目标（其余一律不进入候选）
        if (isPassive()) {
            return isForcedInPassive(cand);
        }
        // 若明确是盟友，直接排除（不参与候选）
        int rel = tf2Relation(cand);
        // Allies are excluded before the aggressive or forced shortcuts, so even aggressive mode
        // never targets its own team.
        if (rel < 0) return false;

        // 玩家创造/旁观跳过
        if (cand instanceof Player p && (p.isCreative() || p.isSpectator())) return false;

        if (mob instanceof MercEntity merc) {
            if (!merc.isValidCombatTarget(cand)) return false;
        }

        // 强制敌方、配置强制、攻击意愿：跳过 TargetingConditions 的常规过滤
        boolean configForced = isConfigForcedTarget(cand);
        boolean forceEnemy = rel > 0;
        boolean aggressive = isAggressive();

        // Only ordinary candidates must pass both the predicate and scanCond; team enemies,
        // config-forced entities and aggressive mode bypass both.
        if (!configForced && !forceEnemy && !aggressive) {
            if (extraPredicate != null && !extraPredicate.test(cand)) return false;
            if (!scanCond.test(mob, cand)) return false;
        }

        double followRange = this.getFollowDistance();
        // Visibility shrinks the admission radius: follow 16 at visibility 0.25 allows 4 blocks
        // (d² 16), and visibility 0 rules the candidate out entirely.
        double visRange = followRange * cand.getVisibilityPercent(mob);
        if (visRange <= 0.0) return false;
        if (mob.distanceToSqr(cand) > visRange * visRange) return false;

        // 如果启用 frontOnly，允许“后方近身 + LoS”直通
        // A forced target (a tablet order) passes too: the order tells the merc where it stands.
        if (frontOnly && !isAheadHorizontally(cand) && !isBackSenseAllowed(cand) && !isForcedInPassive(cand)) return false;

        if (mustSee && !mob.hasLineOfSight(cand)) return false;
        if (mustReach) {
            var nav = mob.getNavigation();
            if (nav != null && !(nav.createPath(cand, 0) instanceof Path p && p.canReach())) return false;
        }
        return true;
    }

    /**
     * Checks the cached runner-up before it is promoted. The front test here has no grace window
     * and no forced exception, so a cached target behind the mob and out of back-sense range is
     * rejected at once.
     */
    protected boolean isValidAndInRange(LivingEntity e) {
        if (e == null || !e.isAlive()) return false;
        // 再次交给 MercEntity 过滤
        if (mob instanceof MercEntity merc) {
            if (!merc.isValidCombatTarget(e)) return false;
        }
        // Passive模式：只接受强制目标，且仍要求在跟随距离内
        if (isPassive()) {
            return isForcedInPassive(e) && mob.distanceToSqr(e) <= getFollowDistance() * getFollowDistance();
        }

        boolean configForced = isConfigForcedTarget(e);
        boolean forceEnemy = tf2Relation(e) > 0;
        boolean aggressive = isAggressive();

        if (!configForced && !forceEnemy && !aggressive) {
            // scanCond is tested here without the extra predicate, unlike candidate admission.
            if (!scanCond.test(mob, e)) return false;
        }

        // ✅ 对于候选，同样允许“后方近身 + LoS”直通
        if (frontOnly && !isAheadHorizontally(e) && !isBackSenseAllowed(e)) return false;

        if (mustReach) {
            var nav = mob.getNavigation();
            if (nav != null && !(nav.createPath(e, 0) instanceof Path p && p.canReach())) return false;
        }

        // A：使用可见度半径判断
        double range = this.getFollowDistance();
        double visRange = range * e.getVisibilityPercent(mob);
        if (visRange <= 0.0) return false;

        return mob.distanceToSqr(e) <= (visRange * visRange);
    }

    /* ===== Helpers ===== */

    /**
     * 目标优先级（tier 越小越优先）：
     * -1) forced targets (MercEntity.addForcedTarget)
     * 0) 配置强制对象 / 攻击意愿开启 / 明确敌方 / 敌对生物
     * 1) 最后攻击过本实体的实体
     * 2) 其余
     */
    protected int targetTier(LivingEntity e) {
        // Passive candidates are forced targets only, so they take the forced tier that
        // pickBestFromList can pick.
        if (isPassive()) return -1; // 强制目标才会进来，统一强制等级

        // Outside passive mode, forced targets still win over every other tier.
        if (isForcedInPassive(e)) return -1;     // forced targets rank before all others
        if (isConfigForcedTarget(e)) return 0;      // 配置强制
        if (isAggressive()) return 0;    // 攻击意愿
        if (tf2Relation(e) > 0) return 0; // 明确敌方

        // 不是明确敌方，再考虑是否敌对生物
        if (e instanceof net.minecraft.world.entity.monster.Enemy) return 0;

        // 攻击过本体优先
        if (isAggressorAgainstMe(e)) return 1;

        // Tier 2 is reached only by non-hostile entities that are not the last attacker;
        // pickBestFromList never locks them.
        return 2;
    }

    /** 是否是最后攻击我的实体 */
    protected boolean isAggressorAgainstMe(LivingEntity e) {
        // Matches only the single entity returned by getLastHurtByMob, compared by identity.
        if (e == null) return false;

        if (mob.getLastHurtByMob() == e) return true;

        return false;
    }

    /** 是否在“头部朝向的水平前半平面”内（忽略 Y）。 */
    protected boolean isAheadHorizontally(LivingEntity target) {
        // The dot product includes 0, so a target exactly to the side, or at the mob's own X and
        // Z, counts as ahead.
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        float yaw = mob.getYHeadRot();                  // 使用头部朝向
        float yawRad = yaw * ((float)Math.PI / 180F);
        double fx = -Mth.sin(yawRad);
        double fz =  Mth.cos(yawRad);
        double dot = dx * fx + dz * fz;
        return dot >= 0.0;
    }

    /**
     * A locked target scales the base by lockedRescanFactor; with a base of 5 and factor 4 that is
     * 20, plus jitter of 0 to 2, so 20 to 22 ticks. The result never drops below 1.
     */
    protected int nextScanInterval() {
        int base = baseRandomInterval;
        if (current != null) {
            base = (int) Math.max(1L, Math.round(base * lockedRescanFactor));
        }
        int jitter = mob.getRandom().nextInt(3);
        return base + jitter;
    }

    // ✅ 允许后方近身感知的实体（玩家与 MercEntity 不触发，其余实体允许）
    protected boolean canBackSense(@Nullable LivingEntity e) {
        // Only non-player, non-MercEntity entities may use the close-behind exception.
        if (e == null) return false;
        // 玩家不触发“后方近身”直通
        if (e instanceof Player) return false;
        // MercEntity 不触发
        if (e instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity) return false;
        return true;
    }

    // ✅ 后方近身允许：当 frontOnly=true 且目标不在前半平面时，判定是否允许“后方近身 + LoS”的直通
    protected boolean isBackSenseAllowed(LivingEntity e) {
        // Line of sight is required here even when mustSee is false, matching the back-sense
        // branch in isCurrentStillValid.
        if (!frontOnly) return false;
        if (!canBackSense(e)) return false;
        if (backSenseRange <= 0) return false;
        if (mob.distanceToSqr(e) > backSenseRange * backSenseRange) return false;
        return mob.hasLineOfSight(e);
    }

    /**
     * The value 16 is used when the attribute is missing; this one value sizes the scan box, the
     * range limits and the visibility radius.
     */
    @Override
    protected double getFollowDistance() {
        var inst = this.mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        return inst != null ? inst.getValue() : 16.0;
    }

    /**
     * Only current changes here; cached, the grace counters and the mob's own target are left as
     * they are until the next switch or scan.
     */
    public void setTarget(@Nullable LivingEntity target) {
        this.current = target;
    }
}
