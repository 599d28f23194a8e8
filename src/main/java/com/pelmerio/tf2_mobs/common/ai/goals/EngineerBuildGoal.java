/*
 * Drives an engineer mob to build a sentry and a dispenser through callbacks held in Ops. canUse
 * requires the mob to be alive, past its retry cooldown, not toggled or suppressed, missing at
 * least one affordable building, and either fighting a valid target or holding a rebuild request.
 * tick then runs a phase machine PLAN → GO_* → PLACE_*: pick a clear spot, walk to it, clear
 * replaceable blocks there and call the placement callback. The sentry is tried before the
 * dispenser, and a sentry success can chain into the dispenser in the same run. Any failure, or
 * reaching MAX_ACTIVE_TICKS, ends the run and blocks canUse for FAILED_RETRY_COOLDOWN_TICKS.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Engineer 主动建造（带候选位回退）
 * - 放置优先级：首选位 → 脚下 → 每一圈的四邻 + 对角
 * - 每个候选位先清掉可替换的占位方块（草/花/积雪等），再调用注入的放置函数
 */
public class EngineerBuildGoal<T extends MercEntity> extends Goal {

    /**
     * hasSentry, hasDispenser and the two placement functions are called without null checks, so
     * they must be set. A null getMetal means metal is unlimited, because hasMetal then returns
     * true. The rebuild suppliers and clear runnables are optional and are null-checked before
     * each use.
     */
    public static final class Ops {
        public Supplier<Boolean> hasSentry;
        public Supplier<Boolean> hasDispenser;
        public Function<Vec3, Boolean> tryPlaceSentryAt;
        public Function<Vec3, Boolean> tryPlaceDispenserAt;
        public IntSupplier getMetal;
        public IntFunction<Boolean> tryConsumeMetal;
        /**
         * Compared with >= against getMetal; with the defaults, 100 metal is enough for either
         * building.
         */
        public int costSentry = 100, costDispenser = 100;
        public BooleanSupplier wantsRebuildSentry;
        public BooleanSupplier wantsRebuildDisp;
        public Runnable clearSentryRebuildFlag;
        public Runnable clearDispenserRebuildFlag;


        /**
         * Leaves the rebuild suppliers and clear runnables null, so rebuild pings stay off unless
         * those fields are assigned afterwards.
         */
        public static Ops of(Supplier<Boolean> hasSentry,
                             Supplier<Boolean> hasDispenser,
                             Function<Vec3, Boolean> placeSentryAt,
                             Function<Vec3, Boolean> placeDispAt,
                             IntSupplier getMetal,
                             IntFunction<Boolean> consume,
                             int costS, int costD)
        {
            Ops o = new Ops();
            o.hasSentry = hasSentry; o.hasDispenser = hasDispenser;
            o.tryPlaceSentryAt = placeSentryAt; o.tryPlaceDispenserAt = placeDispAt;
            o.getMetal = getMetal; o.tryConsumeMetal = consume;
            o.costSentry = costS; o.costDispenser = costD;
            return o;
        }
    }

    private final T eng;
    private final Ops ops;
    private final Random rng;

    // ===== 阶段机 =====
    private enum Phase { PLAN, GO_SENTRY, PLACE_SENTRY, GO_DISP, PLACE_DISP, DONE }
    /**
     * start resets this to PLAN; stop and failBuildAttempt set DONE, which makes canContinueToUse
     * return false.
     */
    private Phase phase = Phase.PLAN;

    // ===== 目标位 & 移动 =====
    @Nullable private Vec3 sentryPos = null;
    @Nullable private Vec3 dispPos = null;
    @Nullable private Vec3 currentTarget = null;

    /**
     * moveToward reissues navigation only when this is zero and then reloads it to repathInterval.
     * A fresh path is therefore sent once every 16 calls (the call that sends it plus 15 countdown
     * calls).
     */
    private int repathCd = 0;
    private final int repathInterval = 15;
    /**
     * Compared squared, so arrival means within 0.7225 squared blocks of the target.
     */
    private final double stopDistance = 0.85;
    /**
     * findFloorY checks from the anchor Y down 6 blocks, then up 4.
     */
    private final int floorScanDown = 6;
    private final int floorScanUp = 4;
    /**
     * After 20 ticks of walking without arriving, the goal gives up on the walk and places near
     * where the mob stands.
     */
    private static final int GO_TIMEOUT_TICKS = 20;
    private int goPhaseTicks = 0;
    /**
     * Caps one run at 160 ticks; reaching it counts as a failed attempt.
     */
    private static final int MAX_ACTIVE_TICKS = 160;
    private int activeTicks = 0;
    private static final int FAILED_RETRY_COOLDOWN_TICKS = 100;
    /**
     * Compared against eng.tickCount: a failure at tick 500 blocks canUse until tick 600.
     */
    private int retryAfterTick = 0;


    // ================= 构造/Flags =================
    private void setPda(boolean on) {
        // Only AbstractEngineerEntity has the PDA flag; for any other MercEntity this does
        // nothing.
        if (this.eng instanceof AbstractEngineerEntity<?,?> e) {
            e.setPdaActive(on);
        }
    }

    public EngineerBuildGoal(T engineer, Ops ops) {
        this.eng = engineer;
        this.ops = ops;
        // Seeded from the entity's own random.
        this.rng = new Random(engineer.getRandom().nextLong());
        // Claiming MOVE and LOOK keeps other goals that need those flags from running at the same
        // time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ================= Goal API =================
    @Override
    public boolean canUse() {
        if (!eng.isAlive()) return false;
        if (eng.tickCount < retryAfterTick) return false;
        if (eng.isSpecialToggleOn()) return false;
        if (eng instanceof AbstractEngineerEntity<?, ?> ae && ae.isAutoBuildSuppressed()) return false;

        boolean needSentry = !ops.hasSentry.get();
        boolean needDisp   = !ops.hasDispenser.get();
        if (!needSentry && !needDisp) return false;

        // 资源门槛：至少要够修一个
        if (ops.getMetal != null) {
            // At least one missing building must be affordable: with 150 metal, a missing
            // dispenser costing 200 and a sentry already present, the goal stays off.
            int m = ops.getMetal.getAsInt();
            boolean affordS = needSentry && (m >= ops.costSentry);
            boolean affordD = needDisp   && (m >= ops.costDispenser);
            if (!affordS && !affordD) return false;
        }

        // ★ 当前有有效战斗目标时才主动建造
        LivingEntity t = eng.getTarget();
        // Without an enemy, only a rebuild request lets building start.
        boolean hasEnemy = (t != null) && eng.isValidCombatTarget(t);
        // ★ 例外：被点名“需要重建” → 即使没有敌人也允许修
        boolean rebuildPing = (ops.wantsRebuildSentry != null && ops.wantsRebuildSentry.getAsBoolean())
                || (ops.wantsRebuildDisp != null && ops.wantsRebuildDisp.getAsBoolean());

        return hasEnemy || rebuildPing;
    }

    @Override
    public boolean canContinueToUse() {
        if (phase == Phase.DONE) return false;
        if (!eng.isAlive()) return false;
        if (eng.isSpecialToggleOn()) return false;

        // Unlike canUse, this ignores enemies and the retry cooldown; the run continues while any
        // missing building is still affordable.
        boolean needS = !ops.hasSentry.get();
        boolean needD = !ops.hasDispenser.get();
        if (!needS && !needD) return false; // 两个都齐了 → 收工

        // 资源不够了就停
        return (needS && hasMetal(ops.costSentry)) || (needD && hasMetal(ops.costDispenser));
    }

    /**
     * Clears targets and counters left over from an earlier run, so each run plans from scratch.
     */
    @Override public void start() {
        // 重置所有中间状态
        sentryPos = null;
        dispPos = null;
        currentTarget = null;
        repathCd = 0;
        goPhaseTicks = 0;
        activeTicks = 0;
        this.phase = Phase.PLAN;
        setPda(true);
    }

    @Override public void stop() {
        currentTarget = null; sentryPos = null; dispPos = null; repathCd = 0;
        goPhaseTicks = 0;
        activeTicks = 0;
        this.phase = Phase.DONE;
        setPda(false);
    }

    @Override
    public void tick() {
        if (!eng.isAlive()) { stop(); return; }

        final boolean needS = !ops.hasSentry.get();
        final boolean needD = !ops.hasDispenser.get();
        // Kept on every tick so the PDA stays raised even if something else lowered it.
        setPda(true); // 只要还没修完就保持拿PDA
        if (!needS && !needD) { stop(); return; }

        // activeTicks counts every tick of the run, including walking, so a slow walk can end the
        // run early.
        if (++activeTicks >= MAX_ACTIVE_TICKS) {
            failBuildAttempt(needS, needD);
            return;
        }

        switch (phase) {
            // The sentry is planned first when affordable; the dispenser is planned here only if
            // no affordable, clear sentry spot exists under the entity.
            case PLAN -> {
                // 选哨位（仅本体脚下）
                if (needS && hasMetal(ops.costSentry)) {
                    Vec3 s = computeSentryPosUnderSelf();
                    if (s != null && isSpotClear(s)) {
                        sentryPos = s; currentTarget = sentryPos; phase = Phase.GO_SENTRY; goPhaseTicks = 0; setPda(true); break;
                    }
                }
                // 选散射器（本体附近小半径候选）
                if (needD && hasMetal(ops.costDispenser)) {
                    // Searches rings of radius 3 and 4 around the mob's block.
                    Vec3 d = pickDispenserSpotAround(3, 4);
                    if (d != null && isSpotClear(d)) {
                        dispPos = d; currentTarget = dispPos; phase = Phase.GO_DISP; goPhaseTicks = 0; setPda(true); break;
                    }
                }
                // 走不通：放弃这轮
                failBuildAttempt(needS, needD);
            }

            // A missing position or lost need sends the goal back to PLAN; if nothing can be
            // planned there, PLAN fails the attempt on the next tick.
            case GO_SENTRY -> {
                if (sentryPos == null || !needS) { phase = Phase.PLAN; break; }

                if (!hasMetal(ops.costSentry)) { phase = Phase.PLAN; break; }
                setPda(true);
                moveToward(currentTarget = sentryPos);
                // Arrival is accepted either within 0.35 blocks horizontally and 0.75 vertically
                // of the spot, or within stopDistance in 3D.
                if (isOnTopBlockCenter(sentryPos) || isCloseTo(sentryPos, stopDistance)) {
                    phase = Phase.PLACE_SENTRY; goPhaseTicks = 0; break;
                }
                // On timeout, the spot is recomputed under the mob's current position and
                // placement is tried there without further walking.
                if (++goPhaseTicks >= GO_TIMEOUT_TICKS) {
                    Vec3 s = computeSentryPosUnderSelf();
                    if (s != null) {
                        sentryPos = s;
                        phase = Phase.PLACE_SENTRY;
                        goPhaseTicks = 0;
                    } else {
                        failBuildAttempt(true, false);
                    }
                }
            }

            case PLACE_SENTRY -> {
                if (sentryPos == null || !needS) { phase = Phase.PLAN; break; }
                if (!hasMetal(ops.costSentry)) { stop(); break; } // ★ 资源被花光了
                // 目标位被占就尝试改用本体脚下重新计算的位置
                if (!isSpotClear(sentryPos)) {
                    Vec3 s2 = computeSentryPosUnderSelf();
                    // Keeps the old spot when the recomputed one is not clear either;
                    // tryPlaceSentryRobust still tries its own fallback list after it.
                    sentryPos = (s2 != null && isSpotClear(s2)) ? s2 : sentryPos;
                }
                boolean ok = tryPlaceSentryRobust(sentryPos);
                // The rebuild request is cleared whether or not placement succeeded, so a failed
                // rebuild is not retried on the ping alone.
                if (ops.clearSentryRebuildFlag != null) ops.clearSentryRebuildFlag.run();
                if (!ok) { failBuildAttempt(true, needD); break; } // 放失败就结束本轮

                // 哨台成功，若仍缺散射器：同一次使用里继续去修
                if (needD) {
                    // needD was read at the start of this tick, before the sentry was placed, so
                    // it still reflects whether a dispenser is missing.
                    dispPos = pickDispenserSpotAround(3, 4);
                    if (dispPos != null && isSpotClear(dispPos)) {
                        currentTarget = dispPos;
                        phase = Phase.GO_DISP;
                        goPhaseTicks = 0;
                        if (ops.clearDispenserRebuildFlag != null) ops.clearDispenserRebuildFlag.run();
                        break;
                    }
                }
                // Reached when no dispenser is needed or no clear spot was found for one.
                stop();
            }

            case GO_DISP -> {
                if (dispPos == null || !needD) { phase = Phase.PLAN; break; }

                if (!hasMetal(ops.costDispenser)) { phase = Phase.PLAN; break; }
                setPda(true);
                moveToward(currentTarget = dispPos);
                if (isOnTopBlockCenter(dispPos) || isCloseTo(dispPos, stopDistance)) {
                    phase = Phase.PLACE_DISP;
                    goPhaseTicks = 0;
                    break;
                }
                if (++goPhaseTicks >= GO_TIMEOUT_TICKS) {
                    // Shifts the spot half a block on each axis in a random direction. For an
                    // anchor x of 10.5, that gives 11.0 (block 11) or 10.0 (block 10). The shifted
                    // spot is used only if it is clear; otherwise the anchor is used.
                    Vec3 anchor = onTop(eng.blockPosition());
                    Vec3 altXZ = new Vec3(anchor.x + (rng.nextBoolean() ? 0.5 : -0.5), anchor.y, anchor.z + (rng.nextBoolean() ? 0.5 : -0.5));
                    dispPos = isSpotClear(altXZ) ? altXZ : anchor;
                    phase = Phase.PLACE_DISP;
                    goPhaseTicks = 0;
                }
            }

            case PLACE_DISP -> {
                if (dispPos == null || !needD) { phase = Phase.PLAN; break; }
                if (!hasMetal(ops.costDispenser)) { stop(); break; } // ★ 资源没了

                // ★ 若目标仍被占，尝试围绕本体换一个候选
                if (!isSpotClear(dispPos)) {
                    // First retries a tighter ring of radius 2–3, then falls back to the anchor at
                    // the mob's own position.
                    Vec3 anchor = onTop(eng.blockPosition());
                    Vec3 alt = pickDispenserSpotAround(2, 3);
                    if (alt != null && isSpotClear(alt)) {
                        dispPos = alt;
                    } else {
                        dispPos = anchor; // 兜底放脚下
                    }
                }
                boolean ok = tryPlaceDispenserRobust(dispPos);
                // Cleared whatever the result, just as in the sentry phase.
                if (ops.clearDispenserRebuildFlag != null) ops.clearDispenserRebuildFlag.run();
                if (!ok) { failBuildAttempt(false, true); break; } // 放失败就结束本轮
                stop(); // 两个都齐了
            }

            case DONE -> stop();
        }
    }

    // ================= 工具 =================

    private boolean hasMetal(int cost) {
        // A null getMetal supplier means metal is unlimited.
        return ops.getMetal == null || ops.getMetal.getAsInt() >= cost;
    }

    /**
     * The look target is set on every call, even while the path is on cooldown or the mob has
     * already arrived.
     */
    private void moveToward(Vec3 pos) {
        // 看向目标位置
        eng.getLookControl().setLookAt(pos.x, pos.y, pos.z, 360f, 360f);

        if (isCloseTo(pos, stopDistance)) return;

        if (repathCd > 0) { repathCd--; return; }
        repathCd = repathInterval;
        eng.getNavigation().moveTo(pos.x, pos.y, pos.z, 1.0);
    }

    private boolean isCloseTo(Vec3 pos, double dist) {
        return eng.position().distanceToSqr(pos) <= dist * dist;
    }

    /**
     * Compares the mob's position with a top-face centre; a vertical tolerance of 0.75 allows for
     * small steps or slabs.
     */
    private boolean isOnTopBlockCenter(Vec3 topCenter) {
        Vec3 p = eng.position();
        double dx = Math.abs(p.x - topCenter.x);
        double dz = Math.abs(p.z - topCenter.z);
        double dy = Math.abs(p.y - topCenter.y);
        return dx < 0.35 && dz < 0.35 && dy < 0.75;
    }

    /** 本体脚下的 floor+1，返回方块顶面中心 Vec3；找不到脚底就退化为脚下一格的 floor+1 */
    @Nullable
    private Vec3 computeSentryPosUnderSelf() {
        Level lvl = eng.level();
        BlockPos baseXZ = eng.blockPosition();
        BlockPos floor = findFloorY(lvl, baseXZ);
        if (floor == null) floor = baseXZ.below();
        return onTop(floor);
    }

    /** ★ 在本体周围的 ring 上挑一个“干净”的候选位，给散射器用；先四方向再对角，最后随机 */
    @Nullable
    private Vec3 pickDispenserSpotAround(int rMin, int rMax) {
        Level lvl = eng.level();
        BlockPos o = eng.blockPosition();
        int[] rs = (rMin == rMax) ? new int[]{ rMin } : new int[]{ rMin, rMax };

        // 先四方向
        for (int r : rs) {
            Vec3 c;
            if ((c = topIfFree(lvl, o.offset( r, 0,  0))) != null) return c;
            if ((c = topIfFree(lvl, o.offset(-r, 0,  0))) != null) return c;
            if ((c = topIfFree(lvl, o.offset( 0, 0,  r))) != null) return c;
            if ((c = topIfFree(lvl, o.offset( 0, 0, -r))) != null) return c;
        }
        // 再四对角
        for (int r : rs) {
            Vec3 c;
            if ((c = topIfFree(lvl, o.offset( r, 0,  r))) != null) return c;
            if ((c = topIfFree(lvl, o.offset( r, 0, -r))) != null) return c;
            if ((c = topIfFree(lvl, o.offset(-r, 0,  r))) != null) return c;
            if ((c = topIfFree(lvl, o.offset(-r, 0, -r))) != null) return c;
        }
        // 兜底：随机几次
        for (int i = 0; i < 10; i++) {
            int r = rng.nextBoolean() ? rMin : rMax;
            int ox = rng.nextBoolean() ? r : -r;
            int oz = rng.nextBoolean() ? rng.nextInt(rMin, rMax + 1) : -rng.nextInt(rMin, rMax + 1);
            Vec3 c;
            if ((c = topIfFree(lvl, o.offset(ox, 0, oz))) != null) return c;
        }
        return null;
    }

    /** 给定 XZ，从其 Y 附近找 floor+1；若该位不可站则返回 null */
    @Nullable
    private Vec3 topIfFree(Level lvl, BlockPos xz) {
        BlockPos floor = findFloorY(lvl, xz);
        if (floor == null) return null;
        Vec3 top = onTop(floor);
        return isSpotClear(top) ? top : null;
    }


    /** ★ 目标候选位是否“干净”：脚下是实心方块，脚位和头位都可放置 */
    private boolean isSpotClear(Vec3 pos) {
        Level lvl = eng.level();
        BlockPos feet = BlockPos.containing(pos.x, pos.y, pos.z);
        BlockState below = lvl.getBlockState(feet.below());
        if (!below.isSolid()) return false;
        return isReplaceableBuildSpace(lvl, feet)
                && isReplaceableBuildSpace(lvl, feet.above());
    }

    private boolean isReplaceableBuildSpace(Level lvl, BlockPos pos) {
        BlockState state = lvl.getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }

    /** 方块顶面中心（方块坐标 → 上表面） */
    private Vec3 onTop(BlockPos floor) {
        return new Vec3(floor.getX() + 0.5, floor.getY() + 1.001, floor.getZ() + 0.5);
    }

    /** ★ 清掉目标位的可替换障碍，并要求脚下必须是实心方块 */
    private boolean clearBuildSpace(Vec3 pos) {
        if (eng.level() instanceof ServerLevel serverLevel) {
            BlockPos feet = BlockPos.containing(pos.x, pos.y, pos.z);
            if (!serverLevel.getBlockState(feet.below()).isSolid()) return false;

            if (!clearReplaceableBlock(serverLevel, feet)) return false;
            if (!clearReplaceableBlock(serverLevel, feet.above())) return false;
            return true;
        }
        return false;
    }

    /**
     * Air counts as cleared; any block that cannot be replaced refuses the spot.
     */
    private boolean clearReplaceableBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        if (!state.canBeReplaced()) return false;
        return level.removeBlock(pos, false);
    }

    @Nullable
    private BlockPos findFloorY(Level lvl, BlockPos anchorXZ) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(anchorXZ.getX(), anchorXZ.getY(), anchorXZ.getZ());
        for (int dy = 0; dy <= floorScanDown; dy++) {
            int y = anchorXZ.getY() - dy;
            if (y < lvl.getMinBuildHeight()) break;
            p.set(anchorXZ.getX(), y, anchorXZ.getZ());
            if (isSolidTop(lvl, p)) return p.immutable();
        }
        for (int dy = 1; dy <= floorScanUp; dy++) {
            int y = anchorXZ.getY() + dy;
            if (y > lvl.getMaxBuildHeight()) break;
            p.set(anchorXZ.getX(), y, anchorXZ.getZ());
            if (isSolidTop(lvl, p)) return p.immutable();
        }
        return null;
    }

    /**
     * Any block whose state reports solid qualifies; a full cube is not required.
     */
    private boolean isSolidTop(Level lvl, BlockPos pos) {
        BlockState st = lvl.getBlockState(pos);
        // ★ 只要实心方块都可以作为放置点（草地/泥土/沙/砖…），不要求完整立方体
        if (st.isAir()) return false;
        if (!st.isSolid()) return false;
        return true;
    }

    /**
     * Every candidate is checked again and cleared just before its callback, and the first
     * callback that returns true ends the search.
     */
    private boolean tryPlaceSentryRobust(Vec3 preferred) {
        for (Vec3 pos : buildFallbackPositions(preferred, 2)) {
            if (pos == null || !isSpotClear(pos)) continue;
            if (!clearBuildSpace(pos)) continue;
            if (ops.tryPlaceSentryAt.apply(pos)) return true;
        }
        return false;
    }

    /**
     * Same as the sentry search, but rings reach radius 3 instead of 2.
     */
    private boolean tryPlaceDispenserRobust(Vec3 preferred) {
        for (Vec3 pos : buildFallbackPositions(preferred, 3)) {
            if (pos == null || !isSpotClear(pos)) continue;
            if (!clearBuildSpace(pos)) continue;
            if (ops.tryPlaceDispenserAt.apply(pos)) return true;
        }
        return false;
    }

    /**
     * Order: preferred spot, spot under self, then for each ring the four axis spots followed by
     * the diagonals. Only ring spots are filtered here. Duplicates are possible, and a radius of 2
     * gives at most 18 entries.
     */
    private List<Vec3> buildFallbackPositions(@Nullable Vec3 preferred, int radius) {
        List<Vec3> out = new ArrayList<>();
        if (preferred != null) out.add(preferred);

        Vec3 selfTop = computeSentryPosUnderSelf();
        if (selfTop != null) out.add(selfTop);

        BlockPos o = eng.blockPosition();
        for (int r = 1; r <= radius; r++) {
            addTopIfFree(out, o.offset(r, 0, 0));
            addTopIfFree(out, o.offset(-r, 0, 0));
            addTopIfFree(out, o.offset(0, 0, r));
            addTopIfFree(out, o.offset(0, 0, -r));
            addTopIfFree(out, o.offset(r, 0, r));
            addTopIfFree(out, o.offset(r, 0, -r));
            addTopIfFree(out, o.offset(-r, 0, r));
            addTopIfFree(out, o.offset(-r, 0, -r));
        }
        return out;
    }

    private void addTopIfFree(List<Vec3> out, BlockPos xz) {
        Vec3 top = topIfFree(eng.level(), xz);
        if (top != null) out.add(top);
    }

    /**
     * Clears only the requested rebuild flags, then sets the cooldown and ends the run. Setting
     * DONE before stop() keeps canContinueToUse from resuming the run.
     */
    private void failBuildAttempt(boolean clearSentry, boolean clearDispenser) {
        if (clearSentry && ops.clearSentryRebuildFlag != null) ops.clearSentryRebuildFlag.run();
        if (clearDispenser && ops.clearDispenserRebuildFlag != null) ops.clearDispenserRebuildFlag.run();
        retryAfterTick = eng.tickCount + FAILED_RETRY_COOLDOWN_TICKS;
        phase = Phase.DONE;
        stop();
    }
}
