// Stand-in for the host API com.mojang.blaze3d.systems.RenderSystem, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderSystem {
    /**
     * No-ops here; real calls set GL state.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void depthMask(boolean flag) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
}
