/*
 * tracerAdditive is the only entry point. It looks the texture up in a cache and calls create only
 * on a miss. create wraps an additive blend in a transparency shard, combines it with the emissive
 * translucent entity shader, the texture, the lightmap and the overlay, and builds a quad render
 * type from that state.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Additive render type for tracer streaks: colour times alpha is added to what is behind, with no
 * depth write and no culling, so overlapping streaks brighten and both faces show.
 */
public final class TracerRenderTypes {
    private TracerRenderTypes() {}

    /**
     * One RenderType is cached per texture, so repeated calls return the same instance.
     */
    private static final Map<ResourceLocation, RenderType> ADDITIVE = new HashMap<>();

    public static RenderType tracerAdditive(ResourceLocation tex) {
        // computeIfAbsent runs create only for a texture that has not been seen before.
        return ADDITIVE.computeIfAbsent(tex, TracerRenderTypes::create);
    }

    private static RenderType create(ResourceLocation tex) {
        RenderStateShard.TransparencyStateShard additive = new RenderStateShard.TransparencyStateShard(
                "tf2_mobs_tracer_additive",
                () -> {
                    RenderSystem.enableBlend();
                    // SRC_ALPHA, ONE gives result = behind + colour × alpha. For example, a streak
                    // pixel with 0.8 red at alpha 0.5 over 0.2 red gives 0.2 + 0.4 = 0.6, so a
                    // streak can only brighten.
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    // Blending is turned off and the default function restored, so render types
                    // drawn later do not inherit additive blending.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        );

        // The texture is sampled without blur or mipmaps. The write mask keeps colour writes but
        // drops depth writes, so a streak never hides geometry drawn after it. No outline state is
        // built.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader))
                .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                .setTransparencyState(additive)
                .setCullState(new RenderStateShard.CullStateShard(false))
                .setLightmapState(new RenderStateShard.LightmapStateShard(true))
                .setOverlayState(new RenderStateShard.OverlayStateShard(true))
                .setWriteMaskState(new RenderStateShard.WriteMaskStateShard(true, false))
                .createCompositeState(false);

        // The arguments are the NEW_ENTITY vertex format, quads, a 256-byte starting buffer, no
        // crumbling overlay, and sorting of quads on upload.
        return RenderType.create(
                "tf2_mobs_tracer_additive",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                state
        );
    }
}
