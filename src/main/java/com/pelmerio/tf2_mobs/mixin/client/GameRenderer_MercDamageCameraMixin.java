package com.pelmerio.tf2_mobs.mixin.client;

import com.pelmerio.tf2_mobs.client.camera.MercDamageCameraState;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GameRenderer.class)
public abstract class GameRenderer_MercDamageCameraMixin {

    /**
     * bobHurt scales its hurt tilt by the damage-tilt option; the value it reads is scaled by the
     * small-hit multiplier, so a small merc hit tilts the camera less (1 when none is active).
     */
    @Redirect(method = "bobHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;"))
    private Object tf2_mobs$scaleHurtTilt(OptionInstance<Double> option) {
        // With a tilt setting of 0.8 and a multiplier of 0.5, bobHurt reads 0.4; a setting of 0
        // stays 0 whatever the multiplier is.
        return option.get() * MercDamageCameraState.multiplier();
    }
}
