/*
 * Exposes the private OpenAL source id of a sound engine channel through a generated getter.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {

    @Accessor("source")
    int tf2_mobs$getSource();
}
