/*
 * Gives a player wearing scout shoes, in the feet slot or through CuriosCompat, a ten percent
 * movement speed boost and one extra mid-air jump per airborne stretch. Per-player state lives in
 * three persistent-data keys: a used flag, an air-tick counter and a fall-damage grace counter.
 * Each server post-tick runs tickPlayerState, which refreshes the speed modifier and counts down
 * the grace window. It then resets all state when the player is on the ground or in an ineligible
 * state, or otherwise counts airtime. Jump requests enter through tryPerformDoubleJump, which
 * checks canDoubleJump before applying motion and marking the jump used.
 */
package com.pelmerio.tf2_mobs.common.item.scout_shoes;

import com.pelmerio.tf2_mobs.common.compat.curios.CuriosCompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ScoutShoesHandler {
    private ScoutShoesHandler() {}

    public static final String DOUBLE_JUMP_USED_TAG = "Tf2MobsScoutDoubleJumpUsed";
    public static final String AIR_TICKS_TAG = "Tf2MobsScoutAirTicks";
    public static final String FALL_RESET_TICKS_TAG = "Tf2MobsScoutFallResetTicks";

    /**
     * The vertical value replaces the current y velocity rather than adding to it; the horizontal
     * value is the length of the rotated x/z push, in blocks per tick.
     */
    public static final double DOUBLE_JUMP_VERTICAL_IMPULSE = 0.45D;
    public static final double DOUBLE_JUMP_HORIZONTAL_IMPULSE = 0.5D;
    /**
     * The air counter must reach 3, so at least three airborne server ticks must pass after the
     * last reset before a request succeeds.
     */
    public static final int MIN_AIR_TICKS_FOR_DOUBLE_JUMP = 3;
    public static final int DOUBLE_JUMP_FALL_RESET_TICKS = 16;

    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "scout_shoes_speed");
    /**
     * With ADD_MULTIPLIED_TOTAL the final speed is multiplied by 1.10, so a base of 0.1 becomes
     * 0.11.
     */
    private static final double SPEED_BONUS = 0.10D;

    public static boolean hasScoutShoesInFeet(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        return !boots.isEmpty() && boots.getItem() instanceof ScoutShoesItem;
    }

    public static boolean hasScoutShoes(Player player) {
        // Either source counts, so both the speed bonus and the jump work with shoes in the feet
        // slot or through CuriosCompat.
        return hasScoutShoesInFeet(player) || CuriosCompat.hasScoutShoes(player);
    }

    public static boolean hasUsedDoubleJump(Player player) {
        // Absent keys read as false or zero, so a player who was never tracked starts with no jump
        // used, no airtime and no grace window.
        return player.getPersistentData().getBoolean(DOUBLE_JUMP_USED_TAG);
    }

    public static void setUsedDoubleJump(Player player, boolean used) {
        player.getPersistentData().putBoolean(DOUBLE_JUMP_USED_TAG, used);
    }

    public static int getAirTicks(Player player) {
        return player.getPersistentData().getInt(AIR_TICKS_TAG);
    }

    public static void setAirTicks(Player player, int ticks) {
        // Negative values are clamped to 0, so the counters never drop below zero.
        player.getPersistentData().putInt(AIR_TICKS_TAG, Math.max(0, ticks));
    }

    public static int getFallResetTicks(Player player) {
        return player.getPersistentData().getInt(FALL_RESET_TICKS_TAG);
    }

    public static void setFallResetTicks(Player player, int ticks) {
        player.getPersistentData().putInt(FALL_RESET_TICKS_TAG, Math.max(0, ticks));
    }

    public static boolean canDoubleJump(Player player) {
        if (!hasScoutShoes(player)) return false;
        if (player.onGround()) return false;
        if (hasUsedDoubleJump(player)) return false;
        // getAirTicks is raised only by the server tick, so a request sent right after takeoff
        // still sees a count below 3 and is rejected.
        if (getAirTicks(player) < MIN_AIR_TICKS_FOR_DOUBLE_JUMP) return false;

        // Disable in unsafe/conflicting states so we don't mess with other systems.
        if (player.isSpectator()) return false;
        // These exclusions mirror the reset conditions in tickPlayerState, except for spectator
        // and passenger, which are checked only here.
        if (player.isPassenger()) return false;
        if (player.getAbilities().flying) return false;
        if (player.isFallFlying()) return false; // elytra
        if (player.isSwimming()) return false;
        if (player.isInWaterOrBubble()) return false;
        if (player.isInLava()) return false;
        if (player.onClimbable()) return false;

        return true;
    }

    public static void tryPerformDoubleJump(Player player, float forwardInput, float strafeInput) {
        if (!canDoubleJump(player)) return;

        applyDoubleJumpMotion(player, forwardInput, strafeInput);
        // The used flag is set only after motion is applied and is cleared only by tickPlayerState
        // on landing or reset. This gives one double jump per airborne stretch.
        setUsedDoubleJump(player, true);
    }

    public static void applyDoubleJumpMotion(Player player, float forwardInput, float strafeInput) {
        Vec3 horizontal = getHorizontalImpulse(player, forwardInput, strafeInput);
        // Keep it a pure "extra jump": override vertical instead of adding endlessly.
        player.setDeltaMovement(horizontal.x, DOUBLE_JUMP_VERTICAL_IMPULSE, horizontal.z);
        // Clearing fallDistance drops the height already fallen. hurtMarked makes the server push
        // the new velocity to the client, which would otherwise keep predicting its own motion.
        player.fallDistance = 0.0f;
        player.hasImpulse = true;
        player.hurtMarked = true;

        // Short grace window to avoid fall damage while the second jump resolves.
        setFallResetTicks(player, DOUBLE_JUMP_FALL_RESET_TICKS);
    }

    public static void tickPlayerState(Player player) {
        // Apply movement speed only when Scout Shoes are active (feet or Curios).
        tickSpeedModifier(player);

        // Avoid fall damage during the brief window after a successful second jump.
        int fallResetTicks = getFallResetTicks(player);
        // After a jump sets 16, fallDistance is zeroed on each of the next 16 post-ticks (16 down
        // to 1) unless a landing or reset clears the window first.
        if (fallResetTicks > 0) {
            player.fallDistance = 0.0f;
            setFallResetTicks(player, fallResetTicks - 1);
        }

        // Reset conditions
        boolean shouldResetState = !hasScoutShoes(player)
                || player.getAbilities().flying
                || player.isSwimming()
                || player.isInWaterOrBubble()
                || player.isInLava()
                || player.onClimbable()
                || player.isFallFlying();

        // Landing, losing the shoes, or any listed state clears all three values and re-arms the
        // double jump. The early return keeps the air counter from rising on that tick.
        if (shouldResetState || player.onGround()) {
            setUsedDoubleJump(player, false);
            setAirTicks(player, 0);
            setFallResetTicks(player, 0);
            return;
        }

        // In air (and eligible state): count airtime.
        setAirTicks(player, getAirTicks(player) + 1);
    }

    private static void tickSpeedModifier(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Without a movement speed attribute the method does nothing.
        if (speed == null) return;

        boolean shouldHave = hasScoutShoes(player);
        AttributeModifier existing = speed.getModifier(SPEED_ID);
        if (shouldHave) {
            // This is checked first because every tick calls the method while the shoes stay on,
            // and a modifier with the same id must not be added twice. Transient modifiers are not
            // saved, so after a reload the modifier is re-added on the next tick.
            if (existing != null) return;
            speed.addTransientModifier(new AttributeModifier(SPEED_ID, SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            return;
        }

        // No longer wearing/equipped: remove the modifier if present.
        if (existing != null) {
            speed.removeModifier(SPEED_ID);
        }
    }

    private static Vec3 getHorizontalImpulse(Player player, float forwardInput, float strafeInput) {
        // Strafe maps to x and forward to z. Longer vectors, such as the diagonal (1, 1) of length
        // about 1.41, are scaled back to length 1.
        Vec3 input = new Vec3(strafeInput, 0.0D, forwardInput);
        if (input.lengthSqr() > 1.0D) {
            input = input.normalize();
        }

        // No directional input => straight up.
        if (input.lengthSqr() < 1.0E-6D) {
            // With no input the double jump sets horizontal velocity to zero, cancelling existing
            // momentum and going straight up.
            return Vec3.ZERO;
        }

        // Example of the rotation below: at yaw 90 with forward 1, x = -1 and z = 0, which points
        // toward negative X, the way a player at yaw 90 faces.
        float yawRad = player.getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yawRad);
        double cos = Mth.cos(yawRad);

        // Rotate by player yaw (WASD direction -> world XZ).
        double x = input.x * cos - input.z * sin;
        double z = input.z * cos + input.x * sin;

        Vec3 world = new Vec3(x, 0.0D, z);
        if (world.lengthSqr() > 1.0E-6D) {
            // The direction is rescaled to exactly 0.5, so a partial input such as forward 0.3
            // still gives a full-strength push.
            world = world.normalize().scale(DOUBLE_JUMP_HORIZONTAL_IMPULSE);
        }
        return world;
    }

    @EventBusSubscriber(modid = "tf2_mobs")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onPlayerTick(PlayerTickEvent.Post event) {
            Player player = event.getEntity();
            // State is tracked on the server only.
            if (player.level().isClientSide) return;

            ScoutShoesHandler.tickPlayerState(player);
        }
    }
}
