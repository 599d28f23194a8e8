package com.pelmerio.tf2_mobs.client;

/**
 * Client-only rendering flag set while a disguise model is temporarily rendered for another player.
 */
public final class DisguiseRenderInvisibility {
    /**
     * A single static flag; begin and end must be paired around each disguise render or it stays
     * set for later renders.
     */
    private static boolean active = false;

    private DisguiseRenderInvisibility() {}

    public static void begin() {
        active = true;
    }

    public static boolean active() {
        return active;
    }

    public static void end() {
        active = false;
    }
}
