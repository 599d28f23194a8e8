/*
 * Drives a hired merc's movement from its owner's standing order whenever it has no valid combat
 * target. FOLLOW walks toward the player owner. PATROL wanders near a fixed anchor and heads back
 * once it strays past the radius. HOLD returns to the anchor and, after staying away long enough,
 * teleports onto it. canUse runs the current mode's start test; tick runs onModeChanged on a mode
 * switch, sets the look, then hands off to tickFollow, tickPatrol or tickHold, which share
 * repathCooldown and one teleporter route navigator.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Owner order movement: FOLLOW / PATROL / HOLD.
 *
 * - HOLD 模式：不跟随 owner；merc 远离 HOLD 锚点一段时间后，
 *   允许“微型传送”回到 HOLD 锚点位置
 */
public class MercOrderMoveGoal extends Goal {
    private final MercEntity mob;
    private final double speed;
    /**
     * Shared by all three modes; it is cleared on stop, on a mode switch, on arrival and before
     * water steering.
     */
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    // FOLLOW 参数
    private final float followStartDist;
    /**
     * tickFollow stops at followStopDist + 0.75, not at this value alone.
     */
    private final float followStopDist;

    // PATROL 参数
    private final int patrolRadius;
    private final int patrolWanderMin;
    private final int patrolWanderMax;
    private final int patrolWanderCooldownMin;
    private final int patrolWanderCooldownMax;

    /**
     * Player captured by canUse and cleared by stop; tick does nothing while it is null.
     */
    private Player owner;
    /**
     * Mode seen on the previous tick. It starts null, so the first tick always runs onModeChanged.
     * stop() does not reset it, so restarting in the same mode skips that reset.
     */
    private MercEntity.OrderMode lastMode = null;

    /**
     * Ticks until the next normal repath. It is decremented at the start of each tick, set to 10
     * after a repath, or set to 0 to force a repath at once.
     */
    private int repathCooldown = 0;

    /**
     * Ticks until the next patrol wander pick; 0 lets shouldStartPatrol start the goal and lets
     * tickPatrol choose a new point.
     */
    private int patrolWanderCooldown = 0;

    // HOLD：远离锚点超过一定时间后最终允许微型传送回锚点位置
    private static final int HOLD_TELEPORT_AFTER_TICKS = 20 * 30; // 30s
    /**
     * Running ticks spent away from the HOLD anchor; reset on arrival, teleport, mode change and
     * stop.
     */
    private int holdAwayTicks = 0;

    // FOLLOW：高度差达到 2.5 格也视为需要跟随
    private static final double FOLLOW_Y_START = 2.5;
    private static final double FOLLOW_Y_STOP = 1.5; // 仅用于停下判断

    /**
     * Vertical tolerance for being at the HOLD anchor, measured from the anchor block centre
     * (anchor Y + 0.5).
     */
    private static final double ANCHOR_Y_TOL = 1.25;

    public MercOrderMoveGoal(MercEntity mob, double speed, float followStartDist, float followStopDist) {
        this.mob = mob;
        this.speed = speed;
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(mob, speed);
        this.followStartDist = followStartDist;
        this.followStopDist = followStopDist;

        // Patrol settings are fixed here: an 18-block radius, 3 to 5 block wander steps and a 60
        // to 120 tick pause between wanders, both drawn inclusively with Mth.nextInt.
        this.patrolRadius = 18;
        this.patrolWanderMin = 3;
        this.patrolWanderMax = 5;
        this.patrolWanderCooldownMin = 60;
        this.patrolWanderCooldownMax = 120;

        // MOVE and LOOK flags stop other goals that use those controls from running alongside this
        // one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only a hired merc whose owner is a living Player qualifies; other owner types are
        // ignored.
        if (!mob.isHired()) return false;
        var e = mob.getOwner();
        if (!(e instanceof Player p)) return false;
        if (!p.isAlive()) return false;

        // 战斗中不抢导航
        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;

        owner = p;

        var mode = mob.getOrderMode();

        // PATROL/HOLD 需要锚点；没有就创建一次
        ensureAnchorAccordingToMode(mode);

        // The switch expression must cover every OrderMode constant, so a new constant needs a
        // case here and in tick.
        return switch (mode) {
            case FOLLOW -> shouldStartFollow(p);
            case PATROL -> shouldStartPatrol();
            case HOLD -> shouldStartHold();
        };
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running in any mode until the owner dies or a valid target appears; arriving does
        // not end the goal, the per-mode tick methods just stop navigation.
        if (owner == null || !owner.isAlive()) return false;
        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;
        return true;
    }

    @Override
    public void stop() {
        owner = null;
        mob.getNavigation().stop();
        holdAwayTicks = 0;
        patrolWanderCooldown = 0;
        teleporterNavigator.clear();
    }

    @Override
    public void tick() {
        if (owner == null) return;

        // Both cooldowns count down only while the goal is running.
        if (repathCooldown > 0) repathCooldown--;
        if (patrolWanderCooldown > 0) patrolWanderCooldown--;

        var mode = mob.getOrderMode();

        // ========= redirect：进入 / 退出模式时初始化 =========
        if (lastMode != mode) {
            onModeChanged(lastMode, mode);
            lastMode = mode;
        }

        // ========= LOOK 行为 =========
        // - FOLLOW：瞄准 owner
        // - PATROL / HOLD：偶尔在 ±30° 内随机转头
        if (mode == MercEntity.OrderMode.FOLLOW) {
            mob.getLookControl().setLookAt(owner, 10.0F, mob.getMaxHeadXRot());
        } else if (mob.getRandom().nextInt(30) == 0) {
            // Picks a yaw within 30° either side of the current yaw and nudges pitch by up to 10°,
            // clamped to ±30°. The look point lies one block away in the XZ plane at that angle,
            // raised by sin(pitch) × 0.2. nextInt(30) makes this happen on about 1 tick in 30.
            float yaw = mob.getYRot() + (mob.getRandom().nextFloat() * 60.0F - 30.0F);
            float pitch = net.minecraft.util.Mth.clamp(mob.getXRot() + (mob.getRandom().nextFloat() * 20.0F - 10.0F), -30.0F, 30.0F);
            mob.getLookControl().setLookAt(
                    mob.getX() + net.minecraft.util.Mth.cos((float) Math.toRadians(yaw)),
                    mob.getEyeY() + net.minecraft.util.Mth.sin((float) Math.toRadians(pitch)) * 0.2,
                    mob.getZ() + net.minecraft.util.Mth.sin((float) Math.toRadians(yaw)),
                    10.0F,
                    mob.getMaxHeadXRot()
            );
        }

        switch (mode) {
            case FOLLOW -> tickFollow();
            case PATROL -> tickPatrol();
            case HOLD -> tickHold();
        }
    }

    /**
     * Called from tick with the old and new mode; prev is null on the goal's first tick, which
     * skips the anchor clear.
     */
    private void onModeChanged(MercEntity.OrderMode prev, MercEntity.OrderMode now) {
        // 刚进入 PATROL/HOLD：锁定锚点（避免随 owner 移动）
        // 刚离开 PATROL/HOLD：清理锚点（避免下次进来还被旧点影响）
        if ((prev == MercEntity.OrderMode.PATROL || prev == MercEntity.OrderMode.HOLD)
                && now != MercEntity.OrderMode.PATROL && now != MercEntity.OrderMode.HOLD) {
            mob.clearOrderAnchorPos();
        }

        // A switch between PATROL and HOLD skips the clear above; in either case
        // ensureOrderAnchorHere is then called for the new mode.
        ensureAnchorAccordingToMode(now);

        // 立即触发一次导航决策
        repathCooldown = 0;
        // Zeroing the wander pause lets a new patrol pick a point at once; zeroing the away
        // counter gives HOLD a full wait before it may teleport.
        patrolWanderCooldown = 0;
        holdAwayTicks = 0;
        teleporterNavigator.clear();
    }

    /**
     * Runs from both canUse and onModeChanged; FOLLOW leaves the anchor untouched here.
     */
    private void ensureAnchorAccordingToMode(MercEntity.OrderMode mode) {
        // 只在服务端写入锚点，客户端忽略
        if (mob.level().isClientSide) return;

        if (mode == MercEntity.OrderMode.PATROL || mode == MercEntity.OrderMode.HOLD) {
            // 用当前位置作为锚点（之后不再随 owner 移动）
            mob.ensureOrderAnchorHere();
        }
    }

    // =========================
    // FOLLOW
    // =========================

    private boolean shouldStartFollow(Player p) {
        // Squared horizontal distance is compared with the squared start distance. For example,
        // followStartDist 6 starts the goal at d2 ≥ 36 (6 blocks), or at any height gap of 2.5 or
        // more.
        double d2 = dist2XZ(mob, p);
        double dy = Math.abs(mob.getY() - p.getY());
        // 水平距离过远、或高度差过大时才启动
        return d2 >= (double) (followStartDist * followStartDist) || dy >= FOLLOW_Y_START;
    }

    private void tickFollow() {
        if (owner == null) return;

        double d2 = dist2XZ(mob, owner);
        double dy = Math.abs(mob.getY() - owner.getY());

        // With followStopDist 2 the merc stops within 2.75 blocks (d2 ≤ 7.5625) and within 1.5 in
        // height.
        float stopR = followStopDist + 0.75F;

        // 已接近 owner：停下
        boolean closeXZ = d2 <= stopR * stopR;
        boolean closeY = dy <= FOLLOW_Y_STOP;
        if (closeXZ && closeY) {
            mob.getNavigation().stop();
            teleporterNavigator.clear();
            // A swimming body keeps drifting after navigation stops, so horizontal velocity is cut
            // to 20%.
            if (mob.isInWaterOrBubble()) {
                net.minecraft.world.phys.Vec3 v = mob.getDeltaMovement();
                mob.setDeltaMovement(v.x * 0.2, v.y, v.z * 0.2);
            }
            return;
        }

        // 在水里：直接冲向玩家，不用传送门导航
        if (mob.isInWaterOrBubble()) {
            teleporterNavigator.clear();
            mob.getLookControl().setLookAt(owner, 30.0F, mob.getMaxHeadXRot());
            steerTo(owner.getX(), owner.getY(), owner.getZ());
            // Steering happens every tick while swimming; this value only delays the first land
            // repath after leaving water by two ticks.
            repathCooldown = 2;
            return;
        }

        // 已有传送门路线时继续执行
        if (tickTeleporterRoute(owner.blockPosition())) return;

        // 普通寻路：每 10 tick 重新寻路
        if (repathCooldown <= 0) {
            // moveWithOptionalTeleporter starts a teleporter route if it can, else a normal path
            // toward the owner's current block; the 10-tick gap limits repeated path searches.
            repathCooldown = 10;
            moveWithOptionalTeleporter(owner.blockPosition(), owner.getX(), owner.getY(), owner.getZ());
        }
    }

    // =========================
    // PATROL
    // =========================

    private boolean shouldStartPatrol() {
        BlockPos anchor = mob.getOrderAnchorPos();
        if (anchor == null) return false;

        Vec3 center = Vec3.atCenterOf(anchor);
        // The out-of-radius test uses radius + 1: with radius 18 the merc must be more than 19
        // blocks (d2 > 361) from the anchor centre.
        double d2 = dist2XZ(mob, center);

        // 超出巡逻半径立刻回去
        if (d2 > (patrolRadius + 1) * (patrolRadius + 1)) return true;

        // 在半径内：游荡冷却结束时允许随机游荡
        return patrolWanderCooldown <= 0;
    }

    private void tickPatrol() {
        BlockPos anchor = mob.getOrderAnchorPos();
        if (anchor == null) {
            teleporterNavigator.clear();
            return;
        }

        Vec3 center = Vec3.atCenterOf(anchor);
        double d2 = dist2XZ(mob, center);

        // 超出半径：尝试回到巡逻中心
        if (d2 > (patrolRadius + 1) * (patrolRadius + 1)) {
            // In water outside the radius, steering toward the centre is refreshed every 10 ticks
            // rather than each tick.
            if (mob.isInWaterOrBubble()) {
                teleporterNavigator.clear();
                if (repathCooldown <= 0) {
                    repathCooldown = 10;
                    steerTo(center.x, center.y, center.z);
                }
                return;
            }

            if (tickTeleporterRoute(anchor)) return;
            if (repathCooldown <= 0) {
                repathCooldown = 10;
                moveWithOptionalTeleporter(anchor, center.x, center.y, center.z);
            }
            return;
        }

        // 半径内不需要传送门路线
        teleporterNavigator.clear();

        // 半径内：随机游荡（3-5 格），用可站立点做寻路
        if (patrolWanderCooldown <= 0) {
            // The pause is reset even when no point is found, so a failed pick waits 60 to 120
            // ticks before trying again.
            patrolWanderCooldown = Mth.nextInt(mob.getRandom(), patrolWanderCooldownMin, patrolWanderCooldownMax);

            Vec3 target = pickPatrolWanderPoint(center, patrolRadius, patrolWanderMin, patrolWanderMax);
            if (target != null) {
                // 水里直接 steerTo，否则走普通导航
                if (mob.isInWaterOrBubble()) {
                    steerTo(target.x, target.y, target.z);
                } else {
                    mob.getNavigation().moveTo(target.x, target.y, target.z, speed);
                }
            }
        } else {
            // 到达游荡点后 stop 放松
            if (mob.getNavigation().isDone()) {
                // Stopping once done clears any leftover path, so the merc idles until the next
                // pick.
                mob.getNavigation().stop();
            }
        }
    }

    @Nullable
    private Vec3 pickPatrolWanderPoint(Vec3 center, int radius, int stepMin, int stepMax) {
        // Only works on a server level; elsewhere it returns null and no wander starts.
        if (!(mob.level() instanceof ServerLevel level)) return null;

        // Up to 12 random tries. Each takes a 3 to 5 block step from the anchor centre (not from
        // the merc) in a random direction, at the merc's current height.
        for (int i = 0; i < 12; i++) {
            int step = Mth.nextInt(mob.getRandom(), stepMin, stepMax);
            double angle = mob.getRandom().nextDouble() * (Math.PI * 2.0);
            double x = center.x + Math.cos(angle) * step;
            double z = center.z + Math.sin(angle) * step;

            BlockPos start = BlockPos.containing(x, mob.getY(), z);
            BlockPos standPos = findNearbyPatrolStandPos(level, start);
            if (standPos == null) continue;

            // Centres the target in the block horizontally but keeps the block's floor Y as feet
            // height.
            Vec3 target = new Vec3(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5);

            // 额外保证落在 radius 内（避开边角导致的越界）
            if (dist2XZ(target, center) > (double) radius * (double) radius) continue;
            return target;
        }

        return null;
    }

    @Nullable
    private BlockPos findNearbyPatrolStandPos(ServerLevel level, BlockPos origin) {
        // Scans from 2 above to 3 below, top first, so the highest standable spot in the column
        // wins; for example, start Y 64 checks 66 down to 61.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos pos = origin.offset(0, dy, 0);
            if (isPatrolStandPos(level, pos)) return pos;
        }
        return null;
    }

    private boolean isPatrolStandPos(ServerLevel level, BlockPos pos) {
        // Staying one block above the world bottom and two below the top keeps the below and above
        // positions inside the build range.
        if (pos.getY() <= level.getMinBuildHeight() + 1) return false;
        if (pos.getY() >= level.getMaxBuildHeight() - 2) return false;

        BlockPos below = pos.below();
        BlockPos above = pos.above();

        BlockState belowState = level.getBlockState(below);
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(above);

        // A standable spot needs a sturdy upward face underneath, no collision at feet and head,
        // and no fluid at either, so wander points are never in water.
        if (!belowState.isFaceSturdy(level, below, Direction.UP)) return false;

        if (!feetState.getCollisionShape(level, pos).isEmpty()) return false;
        if (!headState.getCollisionShape(level, above).isEmpty()) return false;

        if (!level.getFluidState(pos).isEmpty()) return false;
        if (!level.getFluidState(above).isEmpty()) return false;

        return true;
    }

    // =========================
    // HOLD
    // =========================

    private boolean shouldStartHold() {
        BlockPos anchor = mob.getOrderAnchorPos();
        if (anchor == null) return false;

        Vec3 center = Vec3.atCenterOf(anchor);
        double d2 = dist2XZ(mob, center);
        // The at-anchor test is d2 ≤ 1.2 (about 1.1 blocks) horizontally and within 1.25
        // vertically of the anchor centre; tickHold uses the same bounds to stop.
        double dy = Math.abs(mob.getY() - center.y);

        // 已在锚点附近就不追
        return d2 > 1.2 || dy > ANCHOR_Y_TOL;
    }

    private void tickHold() {
        BlockPos anchor = mob.getOrderAnchorPos();
        if (anchor == null) {
            holdAwayTicks = 0;
            teleporterNavigator.clear();
            return;
        }

        Vec3 center = Vec3.atCenterOf(anchor);
        double d2 = dist2XZ(mob, center);
        double dy = Math.abs(mob.getY() - center.y);

        // 已在锚点附近：停止并重置计时
        boolean closeXZ = d2 <= 1.2;
        boolean closeY = dy <= ANCHOR_Y_TOL;
        boolean atAnchor = closeXZ && closeY;
        if (atAnchor) {
            holdAwayTicks = 0;
            teleporterNavigator.clear();
            mob.getNavigation().stop();
            if (mob.isInWaterOrBubble()) {
                net.minecraft.world.phys.Vec3 v = mob.getDeltaMovement();
                mob.setDeltaMovement(v.x * 0.2, v.y, v.z * 0.2);
            }
            return;
        }

        // 还没回到锚点：累计“远离锚点”计时（连续远离才计时；回到锚点即清零）
        holdAwayTicks++;

        // 水平贴近但高度差未消时：更早允许后备传送
        int teleportAfter = (closeXZ && !closeY) ? Math.min(HOLD_TELEPORT_AFTER_TICKS, 20 * 10) : HOLD_TELEPORT_AFTER_TICKS;

        // 超过阈值：允许微型传送回锚点位置
        if (holdAwayTicks >= teleportAfter && canTeleportToHoldAnchor(anchor)) {
            // teleportAfter is 600 ticks (30 s), or 200 ticks (10 s) when the merc is already
            // horizontally close but off vertically. The teleport also needs
            // canTeleportToHoldAnchor; if that fails, walking continues and the counter keeps
            // growing.
            teleporterNavigator.clear();
            mob.getNavigation().stop();
            // Feet land on the anchor block's floor Y, while center.y is half a block higher.
            mob.teleportTo(center.x, anchor.getY(), center.z);
            holdAwayTicks = 0;
            return;
        }

        // 在水里：直接冲向锚点，不用传送门导航
        if (mob.isInWaterOrBubble()) {
            teleporterNavigator.clear();
            // Steering toward the anchor in water is refreshed every 10 ticks.
            if (repathCooldown <= 0) {
                repathCooldown = 10;
                steerTo(center.x, center.y, center.z);
            }
            return;
        }

        // HOLD 只回到锚点位置寻路（不会跟随 owner）
        if (tickTeleporterRoute(anchor)) return;

        if (repathCooldown <= 0) {
            repathCooldown = 10;
            moveWithOptionalTeleporter(anchor, center.x, center.y, center.z);
        }
    }

    // =========================
    // helpers
    // =========================

    private boolean tickTeleporterRoute(BlockPos destFeet) {
        // Returns true only while the route reports RUNNING, telling the caller to skip its own
        // movement this tick.
        if (!teleporterNavigator.hasRoute()) return false;

        var result = teleporterNavigator.tick(destFeet);

        // 传送成功/结束后：立即再触发一次导航决策（避免吃 cooldown）
        if (result == MercTeleporterRouteHelper.TickResult.TELEPORTED || result == MercTeleporterRouteHelper.TickResult.FAILED) {
            // After TELEPORTED or FAILED the cooldown is zeroed and false is returned, so the
            // caller repaths in the same tick from the merc's new position; any other non-RUNNING
            // result returns false but leaves the cooldown alone.
            repathCooldown = 0;
            return false;
        }

        return result == MercTeleporterRouteHelper.TickResult.RUNNING;
    }

    private void moveWithOptionalTeleporter(BlockPos destFeet, double x, double y, double z) {
        // Once a route starts, no normal path is issued; tickTeleporterRoute drives the route on
        // later ticks.
        if (teleporterNavigator.tryStart(destFeet)) return;
        mob.getNavigation().moveTo(x, y, z, speed);
    }

    private boolean canTeleportToHoldAnchor(BlockPos pos) {
        // Always refuses on the client side.
        if (mob.level().isClientSide) return false;

        // 脚下必须可站立，且落点两格空间安全、无碰撞
        if (!isSafeStandBlock(pos.below())) return false;
        if (!isSafeBodyBlock(pos)) return false;
        // The final check shifts the merc's current bounding box so its bottom centre sits on the
        // anchor block, then asks the level whether that box collides.
        if (!isSafeBodyBlock(pos.above())) return false;

        // 保险：碰撞体积必须无碰撞
        return mob.level().noCollision(mob, mob.getBoundingBox().move(net.minecraft.world.phys.Vec3.atBottomCenterOf(pos).subtract(mob.position())));
    }

    private boolean isSafeStandBlock(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        // Air and lava are rejected before the sturdy-face test.
        if (state.isAir()) return false;
        if (state.getFluidState().is(FluidTags.LAVA)) return false;

        // 顶面必须结实
        return state.isFaceSturdy(mob.level(), pos, Direction.UP);
    }

    private boolean isSafeBodyBlock(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        // Body blocks reject lava and the listed damaging blocks; water and other non-colliding
        // blocks pass.
        if (state.getFluidState().is(FluidTags.LAVA)) return false;

        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)) {
            return false;
        }

        // 允许水/空气；不允许固体碰撞
        return state.getCollisionShape(mob.level(), pos).isEmpty();
    }

    private void steerTo(double x, double y, double z) {
        // Navigation is stopped first so an active path does not overwrite the wanted position set
        // on the move control.
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(x, y, z, speed);
    }

    /**
     * Every dist2XZ overload returns squared horizontal distance and ignores Y, so callers compare
     * it against squared radii without a square root; for example, dx 3 and dz 4 give 25.
     */
    protected static double dist2XZ(Entity e, double x, double z) {
        double dx = e.getX() - x;
        double dz = e.getZ() - z;
        return dx * dx + dz * dz;
    }

    protected static double dist2XZ(Entity a, Entity b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    private static double dist2XZ(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    protected static double dist2XZ(Entity e, Vec3 p) {
        return dist2XZ(e, p.x, p.z);
    }
}
