/*
 * Carries one move-to-block order for a merc. issue stores the destination and a deadline, and the
 * goal then runs until the merc arrives or the deadline passes; it does not start while the merc
 * is in HOLD mode. Each start and each failed path tries a teleporter route first, then falls back
 * to normal navigation, or to steering the move control in water. An order interrupted before
 * arrival or expiry stays active, so canUse can resume it later.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Move-to-block order.
 *
 * - uses normal navigation, or a teleporter route when one can be started
 * - never tries to follow the owner
 */
public final class MercOrderMoveToBlockGoal extends Goal {
    private final MercEntity mob;
    private final double speed;
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    private BlockPos destFeet; // 实际行走目标（点击方块的正上方）
    /**
     * Absolute tickCount at which the order expires.
     */
    private int endTick;
    /**
     * Set by issue and cleared on arrival or expiry; stop() leaves it set in other cases.
     */
    private boolean active;

    /**
     * Arrival bounds are measured from the centre of destFeet, so feet on destFeet's floor (0.5
     * below centre) fall within the vertical tolerance.
     */
    private static final double DEST_RADIUS = 1.0;
    private static final double DEST_Y_TOL = 1.0;

    public MercOrderMoveToBlockGoal(MercEntity mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(mob, speed);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public void issue(BlockPos clickedBlock, int ttlTicks) {
        if (clickedBlock == null) return;
        this.destFeet = clickedBlock.above();
        // ttl is clamped to at least 1, so ttl 0 expires one tick later. A new issue replaces any
        // earlier order and drops its route.
        this.endTick = mob.tickCount + Math.max(1, ttlTicks);
        this.active = true;
        teleporterNavigator.clear();
    }

    public boolean hasActiveOrder() {
        return active;
    }

    @Override
    public boolean canUse() {
        if (!active) return false;
        if (!mob.isAlive()) return false;

        // HOLD 不接收 move to block
        if (mob.getOrderMode() == MercEntity.OrderMode.HOLD) return false;

        if (mob.tickCount >= endTick) return false;
        if (destFeet == null) return false;

        // 到达后停止并结束
        return !isAtDestination();
    }

    @Override
    public boolean canContinueToUse() {
        // Reusing canUse means HOLD mode, expiry and arrival also end a running order.
        return canUse();
    }

    @Override
    public void start() {
        tryMove();
    }

    @Override
    public void tick() {
        if (!active) return;

        if (mob.tickCount >= endTick) {
            active = false;
            mob.getNavigation().stop();
            teleporterNavigator.clear();
            return;
        }

        if (isAtDestination()) {
            active = false;
            mob.getNavigation().stop();
            teleporterNavigator.clear();
            if (mob.isInWaterOrBubble()) {
                net.minecraft.world.phys.Vec3 v = mob.getDeltaMovement();
                mob.setDeltaMovement(v.x * 0.2, v.y, v.z * 0.2);
            }
            return;
        }

        // While a route exists it alone drives movement; after TELEPORTED or FAILED the merc walks
        // or steers straight toward destFeet.
        if (teleporterNavigator.hasRoute()) {
            var result = teleporterNavigator.tick(destFeet);

            // 传送成功/结束后：立即走普通寻路触发一次
            if (result == MercTeleporterRouteHelper.TickResult.TELEPORTED || result == MercTeleporterRouteHelper.TickResult.FAILED) {
                tryMoveDirectlyToDestination();
            }
            return;
        }

        // 导航结束但仍未到达（例如路径失败/被挡）：再试一次
        if (mob.getNavigation().isDone()) {
            // A finished path that did not reach the destination is retried through tryMove, which
            // may start a teleporter route again.
            tryMove();
        }
    }

    @Override
    public void stop() {
        // 到达/超时才结束命令；否则保留命令以便稍后继续
        if (mob.tickCount >= endTick || isAtDestination()) {
            active = false;
            teleporterNavigator.clear();
        }
    }

    private void steerTo(double x, double y, double z) {
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(x, y, z, speed);
    }

    private void tryMove() {
        if (destFeet == null) return;

        // 在水里：直接 steer/MoveControl 冲向目标
        if (mob.isInWaterOrBubble()) {
            tryMoveDirectlyToDestination();
            return;
        }

        // 非水：先尝试传送门导航
        if (teleporterNavigator.tryStart(destFeet)) return;

        tryMoveDirectlyToDestination();
    }

    private void tryMoveDirectlyToDestination() {
        if (destFeet == null) return;

        double x = destFeet.getX() + 0.5;
        double y = destFeet.getY();
        double z = destFeet.getZ() + 0.5;

        if (mob.isInWaterOrBubble()) {
            mob.getLookControl().setLookAt(x, y, z, 30.0F, mob.getMaxHeadXRot());
            steerTo(x, y, z);
            return;
        }

        mob.getNavigation().moveTo(x, y, z, speed);
    }

    private boolean isAtDestination() {
        // A missing destination counts as arrived.
        if (destFeet == null) return true;
        Vec3 c = Vec3.atCenterOf(destFeet);
        double dx = mob.getX() - c.x;
        double dz = mob.getZ() - c.z;
        double d2xz = dx * dx + dz * dz;
        double dy = Math.abs(mob.getY() - c.y);
        return d2xz <= DEST_RADIUS * DEST_RADIUS && dy <= DEST_Y_TOL;
    }
}
