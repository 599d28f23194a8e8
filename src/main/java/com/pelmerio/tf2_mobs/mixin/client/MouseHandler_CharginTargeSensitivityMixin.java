/*
 * Slows mouse-look while the local player is charging with the targe, by scaling the pending
 * cursor deltas before turnPlayer applies them to the view.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import com.pelmerio.tf2_mobs.common.item.chargin_targe.ClientCharginTargeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandler_CharginTargeSensitivityMixin {

    @Shadow
    private double accumulatedDX;

    @Shadow
    private double accumulatedDY;

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void tf2_mobs$reduceCharginTargeSensitivity(CallbackInfo callbackInfo) {

        Minecraft minecraft = Minecraft.getInstance();

        // There is no local player before a world is joined, so there is nothing to slow.
        if (minecraft.player == null) {
            return;
        }

        if (!ClientCharginTargeState.isCharging(minecraft.player)) {
            return;
        }

        // This runs before vanilla uses the deltas, so turning speed drops to a quarter: 40 units
        // of movement becomes 10.
        accumulatedDX *= 0.25D;
        accumulatedDY *= 0.25D;
    }
}
