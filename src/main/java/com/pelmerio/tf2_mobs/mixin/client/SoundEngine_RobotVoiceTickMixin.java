/*
 * Ties the robot voice effect manager to the sound engine's lifecycle, updating it on every engine
 * tick and shutting it down when the engine is destroyed.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceEffectManager;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class SoundEngine_RobotVoiceTickMixin {

    /**
     * Injecting at TAIL lets the engine finish its own per-tick update first.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tf2_mobs$tickRobotVoiceEffects(boolean paused, CallbackInfo ci) {
        RobotVoiceEffectManager.tick((SoundEngine) (Object) this);
    }

    /**
     * Injecting at HEAD runs this cleanup before the engine's own teardown.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void tf2_mobs$destroyRobotVoiceEffects(CallbackInfo ci) {
        RobotVoiceEffectManager.destroy();
    }
}
