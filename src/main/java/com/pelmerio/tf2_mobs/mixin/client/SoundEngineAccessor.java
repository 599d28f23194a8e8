/*
 * Exposes the sound engine's private map from each playing sound instance to its channel handle,
 * so callers can reach the channel behind a given sound.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> tf2_mobs$getInstanceToChannel();
}
