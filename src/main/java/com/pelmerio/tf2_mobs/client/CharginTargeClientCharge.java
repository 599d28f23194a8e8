package com.pelmerio.tf2_mobs.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Client-side charge turn "smoothing" while charging.
 *
 * This only reduces how quickly the LOCAL player rotates the camera while charging.
 *
 * Mechanism:
 * - Each client tick, compute how much yaw/pitch changed since last tick.
 * - Scale that delta down by the turn factors and apply it back onto the player rotation.
 */
public final class CharginTargeClientCharge {
    private CharginTargeClientCharge() {}

    private static boolean active = false;
    private static float lastYaw = 0.0f;
    private static float lastPitch = 0.0f;

    // Lower = heavier turning while charging.
    private static final float YAW_TURN_FACTOR = 0.01f;
    private static final float PITCH_TURN_FACTOR = 0.01f;

    public static void start(LocalPlayer player) {
        active = true;
        lastYaw = player.m_146908_();
        lastPitch = player.m_146909_();
    }

    public static void stop() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Runs once per client tick. While charging, each tick keeps only 1% of the turn made since
     * the last tick, so a 90-degree flick moves the view 0.9 degrees.
     */
    public static void tick(LocalPlayer player, boolean chargingNow) {
        if (!chargingNow || !player.m_6084_()) {
            active = false;
            // Keep baselines refreshed so if we start again we don't get a big jump.
            lastYaw = player.m_146908_();
            lastPitch = player.m_146909_();
            return;
        }

        // On the first charging tick only the baseline is recorded. This avoids scaling a delta
        // taken against a stale angle.
        if (!active) {
            start(player);
            return;
        }

        float currentYaw = player.m_146908_();
        float currentPitch = player.m_146909_();

        // Yaw is wrapped to [-180, 180) so turning across the 180/-180 seam counts as a small
        // turn. For example, 179 to -179 gives +2, not -358.
        float yawDelta = Mth.m_14177_(currentYaw - lastYaw);
        float pitchDelta = currentPitch - lastPitch;

        float slowedYaw = lastYaw + (yawDelta * YAW_TURN_FACTOR);
        float slowedPitch = lastPitch + (pitchDelta * PITCH_TURN_FACTOR);
        // Pitch is clamped to [-90, 90] because it is not wrapped like yaw.
        slowedPitch = Mth.m_14036_(slowedPitch, -90.0f, 90.0f);

        // Apply the smoothed rotation back to the player.
        player.m_146922_(slowedYaw);
        // Head yaw is set to the same value as body yaw, so the head does not keep the unslowed
        // rotation.
        player.m_5616_(slowedYaw);
        player.m_146926_(slowedPitch);

        // The baseline becomes the slowed value, not the raw input. Without this, the next delta
        // would measure from the raw angle and the slowdown would not build up over ticks.
        lastYaw = slowedYaw;
        lastPitch = slowedPitch;
    }
}
