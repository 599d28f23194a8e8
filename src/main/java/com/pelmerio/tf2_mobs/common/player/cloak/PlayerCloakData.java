/*
 * Holds one player's cloak state: an active flag, the remaining charge, a fade countdown and a
 * recharge step counter, all saved to NBT. tickServer runs once per server tick. It counts down
 * the fade, drains one charge per tick while active and refills one charge every
 * RECHARGE_STEP_INTERVAL ticks while inactive. Visibility is derived from this state: either fade
 * or an active cloak counts as cloaked, and full invisibility needs an active cloak past its fade
 * with nothing living touching.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class PlayerCloakData implements INBTSerializable<CompoundTag> {

    /**
     * At 20 ticks per second a full charge lasts 10 seconds, and refilling from empty takes 200 ×
     * 4 = 800 ticks.
     */
    public static final int MAX_CHARGE_TICKS = 200;
    public static final int EXIT_PENALTY_TICKS = 20;
    public static final int TRANSITION_TICKS = 10;
    public static final int FULL_RECHARGE_TICKS = 800;
    public static final int MIN_ACTIVATION_CHARGE_TICKS = 30;
    public static final int RECHARGE_STEP_INTERVAL = 4;

    private boolean active;
    private int chargeTicks = MAX_CHARGE_TICKS;
    private int transitionTicks;
    private int rechargeStepTicks;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getChargeTicks() {
        return chargeTicks;
    }

    public void setChargeTicks(int chargeTicks) {
        this.chargeTicks = Mth.clamp(chargeTicks, 0, MAX_CHARGE_TICKS);
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    public void setTransitionTicks(int transitionTicks) {
        this.transitionTicks = Math.max(0, transitionTicks);
    }

    public int getRechargeStepTicks() {
        return rechargeStepTicks;
    }

    public void setRechargeStepTicks(int rechargeStepTicks) {
        this.rechargeStepTicks = Math.max(0, rechargeStepTicks);
    }

    public boolean isCloaked() {
        return active || transitionTicks > 0;
    }

    /**
     * Semi visibility also covers the fade after stopCloak, because transitionTicks counts down in
     * both directions.
     */
    public boolean isSemiInvisible(Player player) {
        if (!isCloaked()) {
            return false;
        }
        if (transitionTicks > 0) {
            return true;
        }
        return active && CloakUtil.isTouchingLivingEntity(player);
    }

    public boolean isFullyInvisible(Player player) {
        return active && transitionTicks <= 0 && !CloakUtil.isTouchingLivingEntity(player);
    }

    /**
     * Start and stop set the same fade length, so only active tells fade-in from fade-out.
     */
    public void startCloak() {
        if (chargeTicks <= 0) {
            return;
        }
        active = true;
        transitionTicks = TRANSITION_TICKS;
        rechargeStepTicks = 0;
    }

    /**
     * A manual stop costs EXIT_PENALTY_TICKS, clamped at zero, so 15 charge becomes 0 and 100
     * becomes 80. Automatic stops are free.
     */
    public void stopCloak(boolean manual) {
        if (manual) {
            setChargeTicks(chargeTicks - EXIT_PENALTY_TICKS);
        }
        active = false;
        transitionTicks = TRANSITION_TICKS;
        rechargeStepTicks = 0;
    }

    /**
     * If the watch is gone while active, the cloak stops and the method returns at once without
     * draining. While inactive at 199 charge, the step counter goes 1, 2, 3, 4, then resets to 0
     * as charge reaches 200.
     */
    public boolean tickServer(Player player) {
        boolean changed = false;

        if (transitionTicks > 0) {
            transitionTicks--;
            changed = true;
        }

        if (active) {
            if (!CloakUtil.hasWatchInHotbar(player)) {
                stopCloak(false);
                return true;
            }
            if (chargeTicks > 0) {
                chargeTicks--;
                changed = true;
            }
            if (chargeTicks <= 0) {
                stopCloak(false);
                changed = true;
            }
            rechargeStepTicks = 0;
        } else if (chargeTicks < MAX_CHARGE_TICKS) {
            rechargeStepTicks++;
            if (rechargeStepTicks >= RECHARGE_STEP_INTERVAL) {
                rechargeStepTicks = 0;
                chargeTicks++;
                changed = true;
            }
        } else if (rechargeStepTicks != 0) {
            rechargeStepTicks = 0;
        }

        return changed;
    }

    public void copyFrom(PlayerCloakData other) {
        this.active = other.active;
        this.chargeTicks = other.chargeTicks;
        this.transitionTicks = other.transitionTicks;
        this.rechargeStepTicks = other.rechargeStepTicks;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Active", active);
        tag.putInt("ChargeTicks", chargeTicks);
        tag.putInt("TransitionTicks", transitionTicks);
        tag.putInt("RechargeStepTicks", rechargeStepTicks);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        this.active = tag.getBoolean("Active");
        this.chargeTicks = Mth.clamp(tag.getInt("ChargeTicks"), 0, MAX_CHARGE_TICKS);
        this.transitionTicks = Math.max(0, tag.getInt("TransitionTicks"));
        this.rechargeStepTicks = Math.max(0, tag.getInt("RechargeStepTicks"));
    }
}
