/*
 * Client half of a double jump. Each tick it tracks how long the player has been airborne and
 * whether jump was pressed again. On a fresh press after enough air time, it applies the jump
 * motion locally and sends the same inputs to the server. All state is static and per client, and
 * it is cleared when the player is on the ground, in an excluded movement state, or absent.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesDoubleJumpC2SPacket;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class ScoutShoesClientHandler {
    /**
     * Jump key state from the previous tick. Only a change from up to down counts, so holding the
     * key cannot trigger the double jump.
     */
    private static boolean jumpWasDown = false;

    /**
     * Allows one double jump per airborne stretch. It is cleared only on the ground or while
     * excluded.
     */
    private static boolean localDoubleJumpUsed = false;
    private static int localAirTicks = 0;
    /**
     * At least 3 ticks off the ground are needed. With ticks 1, 2 and 3 in the air, only a press
     * on tick 3 or later can trigger.
     */
    private static final int MIN_AIR_TICKS_FOR_DOUBLE_JUMP = 3;

    private ScoutShoesClientHandler() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            resetLocalState();
            return;
        }

        boolean excluded =
                !ScoutShoesHandler.hasScoutShoes(player)
                        || player.getAbilities().flying
                        || player.isSwimming()
                        || player.isInWaterOrBubble()
                        || player.isInLava()
                        || player.onClimbable()
                        || player.isFallFlying();

        // Excluded states reset the counters like landing does, so flying, swimming or climbing
        // grants a fresh double jump afterwards.
        if (excluded || player.onGround()) {
            localDoubleJumpUsed = false;
            localAirTicks = 0;
        } else {
            localAirTicks++;
        }

        boolean jumpDown = mc.options.keyJump.isDown();
        boolean edge = jumpDown && !jumpWasDown;

        if (edge && !localDoubleJumpUsed) {
            // Riding an entity is checked only here and is not part of the reset conditions.
            if (ScoutShoesHandler.hasScoutShoes(player)
                    && !player.onGround()
                    && localAirTicks >= MIN_AIR_TICKS_FOR_DOUBLE_JUMP
                    && !player.getAbilities().flying
                    && !player.isSwimming()
                    && !player.isInWaterOrBubble()
                    && !player.isInLava()
                    && !player.onClimbable()
                    && !player.isFallFlying()
                    && !player.isPassenger()) {

                float forward = player.input.forwardImpulse;
                float strafe = player.input.leftImpulse;

                ScoutShoesHandler.applyDoubleJumpMotion(player, forward, strafe);
                localDoubleJumpUsed = true;

                // The packet carries the same forward and strafe values used locally, so the
                // server can apply matching motion.
                PacketDistributor.sendToServer(new ScoutShoesDoubleJumpC2SPacket(forward, strafe));
            }
        }

        // This is stored on every tick, even when nothing triggers. Otherwise a held key would
        // later look like a new press.
        jumpWasDown = jumpDown;
    }

    /**
     * Runs whenever there is no player, for example after leaving a world, so no stale air time or
     * used flag carries over.
     */
    private static void resetLocalState() {
        jumpWasDown = false;
        localDoubleJumpUsed = false;
        localAirTicks = 0;
    }
}
