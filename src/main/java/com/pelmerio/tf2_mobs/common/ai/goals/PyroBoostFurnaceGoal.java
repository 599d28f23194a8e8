/*
 * Drives a hired Pyro to the closest smelting-ready furnace within reach. It closes to spraying
 * range with a clear view and holds the combat trigger while PyroFurnaceBoostHelper adds progress
 * to the furnace. canUse and canContinueToUse gate on canWork and isValidTarget. tick re-checks
 * the stored targetPos every tick and rescans at most once per 20 ticks when it goes bad. The
 * trigger is released in start, in stop and in each tick branch that does not spray.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.PyroFurnaceBoostHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a hired Pyro spend their flamethrower on a nearby furnace that can
 * currently smelt, adding extra smelting progress while it sprays.
 */
public class PyroBoostFurnaceGoal extends Goal {

    private final AbstractPyroEntity pyro;

    /**
     * Furnace picked by findBestFurnace, or null while none qualifies; cleared in stop.
     */
    @Nullable
    private BlockPos targetPos;

    private int rescanCooldown = 0;
    private int boostCooldown = 0;

    public PyroBoostFurnaceGoal(AbstractPyroEntity pyro) {
        this.pyro = pyro;
        // Holding MOVE and LOOK keeps other goals that steer or aim the Pyro from running at the
        // same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.canWork()) return false;
        this.targetPos = this.findBestFurnace();
        return this.targetPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.canWork()) return false;
        if (this.targetPos == null) return false;
        return this.isValidTarget(this.targetPos);
    }

    @Override
    public void start() {
        this.rescanCooldown = 0;
        this.boostCooldown = 0;
        this.pyro.setCombatTrigger(false);
    }

    @Override
    public void stop() {
        this.pyro.setCombatTrigger(false);
        this.pyro.getNavigation().stop();
        this.targetPos = null;
    }

    @Override
    public void tick() {
        if (this.rescanCooldown > 0) this.rescanCooldown--;
        if (this.boostCooldown > 0) this.boostCooldown--;

        // A stale target is rescanned at most once per 20 ticks, and the old position is replaced
        // even when the scan returns null.
        if (this.targetPos == null || !this.isValidTarget(this.targetPos)) {
            if (this.rescanCooldown <= 0) {
                this.targetPos = this.findBestFurnace();
                this.rescanCooldown = 20;
            }
            if (this.targetPos == null) {
                this.pyro.setCombatTrigger(false);
                this.pyro.getNavigation().stop();
                return;
            }
        }

        if (this.pyro.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) {
            this.pyro.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
        }

        Vec3 center = Vec3.atCenterOf(this.targetPos);
        double dist = this.pyro.distanceToSqr(center);
        this.pyro.getLookControl().setLookAt(center.x, center.y, center.z, 30.0F, 30.0F);

        // Spray from a short distance instead of walking right up to the furnace.
        double maxRange = Math.max(3.0, this.pyro.maxRange(MercEntity.WeaponSlot.PRIMARY));
        // With a primary range of 4, maxRange is 4 and startRange is max(2.5, min(3.5, 6)) = 3.5;
        // with a range of 10, startRange caps at 6.
        double startRange = Math.max(2.5, Math.min(maxRange - 0.5, 6.0));
        // The Pyro walks toward the centre only while within maxRange + 3, the same margin
        // isValidTarget allows; beyond that it halts instead of chasing.
        if (!this.hasLineOfSightToBlock(this.targetPos) || dist > startRange * startRange) {
            if (dist <= (maxRange + 3.0) * (maxRange + 3.0)) {
                this.pyro.setCombatTrigger(false);
                this.pyro.getNavigation().moveTo(center.x, center.y, center.z, 1.0);
            } else {
                this.pyro.setCombatTrigger(false);
                this.pyro.getNavigation().stop();
            }
            return;
        }

        if (dist > maxRange * maxRange) {
            this.pyro.setCombatTrigger(false);
            this.pyro.getNavigation().stop();
            return;
        }

        this.pyro.getNavigation().stop();
        this.pyro.setCombatTrigger(true);

        // boostCooldown is set to 1 and counted down at the top of the next tick, so a boost is
        // applied on every tick spent spraying.
        if (this.boostCooldown <= 0) {
            BlockState state = this.pyro.level().getBlockState(this.targetPos);
            if (this.pyro.level().getBlockEntity(this.targetPos) instanceof AbstractFurnaceBlockEntity furnace) {
                PyroFurnaceBoostHelper.addExtraProgress(this.pyro.level(), this.targetPos, state, furnace, 7);
            }
            this.boostCooldown = 1;
        }
    }

    /**
     * Control is given up on the client side, or when dead, unhired, special toggle on, a valid
     * combat target is present, riding, reloading or out of primary ammo.
     */
    private boolean canWork() {
        if (this.pyro.level().isClientSide) return false;
        if (!this.pyro.isAlive()) return false;
        if (!this.pyro.isHired()) return false;
        if (this.pyro.isSpecialToggleOn()) return false;
        if (this.pyro.getTarget() != null && this.pyro.isValidCombatTarget(this.pyro.getTarget())) return false;
        if (this.pyro.isPassenger()) return false;
        if (this.pyro.isReloading()) return false;
        if (!this.pyro.hasAmmo(MercEntity.WeaponSlot.PRIMARY)) return false;
        return true;
    }

    @Nullable
    private BlockPos findBestFurnace() {
        // A primary range of 5 gives ceil(max(6, 7)) = 7, so the scan covers a 15 by 7 by 15 box,
        // only three blocks up or down.
        int range = Mth.ceil(Math.max(6.0, this.pyro.maxRange(MercEntity.WeaponSlot.PRIMARY) + 2.0));
        BlockPos base = this.pyro.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.betweenClosed(
            base.offset(-range, -3, -range),
            base.offset(range, 3, range)
        )) {
            // betweenClosed hands out one reused mutable position, so it is copied before being
            // kept as best.
            BlockPos imm = pos.immutable();
            if (!this.isValidTarget(imm)) continue;

            // Distance is measured between integer block coordinates, and strict < keeps the first
            // furnace found on ties.
            double d = base.distSqr(new Vec3i(imm.getX(), imm.getY(), imm.getZ()));
            if (d < bestDist) {
                bestDist = d;
                best = imm;
            }
        }

        return best;
    }

    /**
     * A target must be a furnace the helper accepts, able to smelt now, with air on at least one
     * of its six faces, and its centre within max(6, primary range + 3).
     */
    private boolean isValidTarget(BlockPos pos) {
        if (pos == null) return false;
        if (!(this.pyro.level().getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace)) return false;
        BlockState state = this.pyro.level().getBlockState(pos);
        if (!PyroFurnaceBoostHelper.isBoostable(state, furnace)) return false;
        if (!PyroFurnaceBoostHelper.canCurrentlySmelt(this.pyro.level(), furnace)) return false;
        if (!this.hasAirAdjacent(pos)) return false;

        double maxRange = Math.max(6.0, this.pyro.maxRange(MercEntity.WeaponSlot.PRIMARY) + 3.0);
        return this.pyro.distanceToSqr(Vec3.atCenterOf(pos)) <= maxRange * maxRange;
    }

    private boolean hasAirAdjacent(BlockPos pos) {
        for (Direction dir : Direction.values()) {
            if (this.pyro.level().isEmptyBlock(pos.relative(dir))) return true;
        }
        return false;
    }

    /**
     * Clips from the eyes to the block centre against collision shapes, ignoring fluids. A miss or
     * a hit on the target block itself counts as visible, while any other block in between does
     * not.
     */
    private boolean hasLineOfSightToBlock(BlockPos pos) {
        Vec3 from = this.pyro.getEyePosition();
        Vec3 to = Vec3.atCenterOf(pos);
        BlockHitResult hit = this.pyro.level().clip(new ClipContext(
            from,
            to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            this.pyro
        ));

        if (hit.getType() == HitResult.Type.MISS) return true;
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos);
    }
}
