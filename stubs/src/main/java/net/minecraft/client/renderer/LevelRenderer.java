// Stand-in for the host API net.minecraft.client.renderer.LevelRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private boolean outlineEffectRequested;

    public void requestOutlineEffect() { outlineEffectRequested = true; }
    public boolean shouldShowEntityOutlines() { return outlineEffectRequested; }

    /**
     * Fixed light here, unlike Minecraft.
     */
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }
}
