/*
 * Builds translucent overlay RenderTypes and caches them per texture, as a culled variant and a
 * double-sided variant. The two public lookups fill their own maps lazily through create and
 * createNoCull. Those two builders assemble the same set of state shards and differ only in the
 * shader supplier, the cull flag and the type name. Each shard pairs a setup runnable, run before
 * its batch is drawn, with a clear runnable, run after it, so blending, the view-space scale and
 * the output target apply only to this draw.
 */
package com.pelmerio.tf2_mobs.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * RenderTypes used for an "Übercharge paint" look: a translucent layer drawn over the entity.
 *
 * Notes:
 * - LightMap/Overlay are enabled
 * - Color and depth writes are enabled
 */
@OnlyIn(Dist.CLIENT)
public final class UberRenderTypes {
    private UberRenderTypes() {}

    /**
     * One RenderType per texture, so repeated lookups with the same ResourceLocation return the
     * same instance instead of building a new one each frame. The culled and no-cull variants live
     * in separate maps because both can exist for one texture.
     */
    private static final Map<ResourceLocation, RenderType> PAINT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> PAINT_NO_CULL = new HashMap<>();

    /**
     * Builds the culled variant the first time a texture is seen and returns the cached one on
     * every later call.
     */
    public static RenderType uberPaint(ResourceLocation tex) {
        return PAINT.computeIfAbsent(tex, UberRenderTypes::create);
    }

    /**
     * Same lazy caching as uberPaint, but it builds through createNoCull and stores into its own
     * map.
     */
    public static RenderType uberPaintNoCull(ResourceLocation tex) {
        return PAINT_NO_CULL.computeIfAbsent(tex, UberRenderTypes::createNoCull);
    }

    /**
     * Assembles the culled paint state. Every shard here is fresh per texture, and only the
     * texture shard depends on the argument.
     */
    private static RenderType create(ResourceLocation tex) {
        RenderStateShard.ShaderStateShard shader = new RenderStateShard.ShaderStateShard(GameRenderer::m_172676_);

        RenderStateShard.TransparencyStateShard transparency = new RenderStateShard.TransparencyStateShard(
                "tf2_uber_translucent",
                () -> {
                    RenderSystem.enableBlend();
                    // Color uses standard alpha blending, while destination alpha is kept and
                    // added to. For example, a fragment with alpha 0.5 over an opaque pixel gives
                    // color 0.5·src + 0.5·dst and alpha 1·0.5 + 0.5·1 = 1.
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                    );
                },
                () -> {
                    // Disables blending and restores the default blend function, so later draws do
                    // not inherit this separate blend setup.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        );

        // The texture shard is the only per-texture part, which is why the maps key on the
        // ResourceLocation.
        RenderStateShard.TextureStateShard texture = new RenderStateShard.TextureStateShard(tex, false, false);
        RenderStateShard.LightmapStateShard lightmap = new RenderStateShard.LightmapStateShard(true);
        RenderStateShard.OverlayStateShard overlay = new RenderStateShard.OverlayStateShard(true);
        RenderStateShard.CullStateShard cull = new RenderStateShard.CullStateShard(true);
        // Passes "<=" as the shard's name together with the numeric comparison value.
        RenderStateShard.DepthTestStateShard depth = new RenderStateShard.DepthTestStateShard("<=", 515);
        RenderStateShard.WriteMaskStateShard write = new RenderStateShard.WriteMaskStateShard(true, true);
        // Push "paint" layer slightly toward the camera in view space.
        RenderStateShard.LayeringStateShard viewOffset = new RenderStateShard.LayeringStateShard(
                "tf2_uber_view_offset",
                () -> {
                    // The setup and clear runnables both work on the same model-view stack and
                    // each re-applies the matrix afterward, so the setup's scale holds only while
                    // this type is drawn.
                    PoseStack s = RenderSystem.getModelViewStack();
                    s.m_85836_();
                    // This is a tiny scale bias. Keeps the UV mapping intact, but shifts the layer toward the camera micro amount to avoid z fighting
                    s.m_85841_(0.99975586f, 0.99975586f, 0.99975586f);
                    RenderSystem.applyModelViewMatrix();
                },
                () -> {
                    // Runs after the batch, so that what setup did to the model-view stack is
                    // undone before other render types draw.
                    PoseStack s = RenderSystem.getModelViewStack();
                    s.m_85849_();
                    RenderSystem.applyModelViewMatrix();
                }
        );

        // Both runnables act only when the check on the Minecraft class passes. Otherwise the
        // output target is left as it was.
        RenderStateShard.OutputStateShard translucentTarget = new RenderStateShard.OutputStateShard(
                "tf2_uber_translucent_target",
                () -> {
                    if (Minecraft.m_91085_()) {
                        Minecraft.m_91087_().f_91060_.m_109828_().m_83947_(false);
                    }
                },
                () -> {
                    if (Minecraft.m_91085_()) {
                        Minecraft.m_91087_().m_91385_().m_83947_(false);
                    }
                }
        );

        // Gathers every shard built above into one composite state. The maps keep one RenderType
        // per texture, so this runs once per texture and not per frame.
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(shader)
                .m_173290_(texture)
                .m_110685_(transparency)
                .m_110661_(cull)
                .m_110671_(lightmap)
                .m_110677_(overlay)
                .m_110663_(depth)
                .m_110687_(write)
                .m_110669_(viewOffset)
                .m_110675_(translucentTarget)
                .m_110691_(true);

        // The type name, vertex format and QUADS mode are the same for every texture. Instances
        // differ only in their composite state.
        return RenderType.m_173215_(
                "tf2_mobs_uber_paint",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                true,
                true,
                state
        );
    }

    /**
     * Mirrors create step by step. Only the shader supplier, the disabled cull shard and the type
     * name differ, so a change to one builder usually has to be made in the other as well.
     */
    private static RenderType createNoCull(ResourceLocation tex) {
        // Double-sided version of the same paint look.
        RenderStateShard.ShaderStateShard shader = new RenderStateShard.ShaderStateShard(GameRenderer::m_172679_);

        RenderStateShard.TransparencyStateShard transparency = new RenderStateShard.TransparencyStateShard(
                "tf2_uber_translucent",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                    );
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        );

        RenderStateShard.TextureStateShard texture = new RenderStateShard.TextureStateShard(tex, false, false);
        RenderStateShard.LightmapStateShard lightmap = new RenderStateShard.LightmapStateShard(true);
        RenderStateShard.OverlayStateShard overlay = new RenderStateShard.OverlayStateShard(true);
        // With culling off, back-facing quads are painted too, so both sides of thin geometry get
        // the overlay.
        RenderStateShard.CullStateShard noCull = new RenderStateShard.CullStateShard(false);
        RenderStateShard.DepthTestStateShard depth = new RenderStateShard.DepthTestStateShard("<=", 515);
        RenderStateShard.WriteMaskStateShard write = new RenderStateShard.WriteMaskStateShard(true, true);

        // Uses the same scale bias as create, so the culled and no-cull layers sit at the same
        // offset from the surface.
        RenderStateShard.LayeringStateShard viewOffset = new RenderStateShard.LayeringStateShard(
                "tf2_uber_view_offset",
                () -> {
                    PoseStack s = RenderSystem.getModelViewStack();
                    s.m_85836_();
                    s.m_85841_(0.99975586f, 0.99975586f, 0.99975586f);
                    RenderSystem.applyModelViewMatrix();
                },
                () -> {
                    PoseStack s = RenderSystem.getModelViewStack();
                    s.m_85849_();
                    RenderSystem.applyModelViewMatrix();
                }
        );

        RenderStateShard.OutputStateShard translucentTarget = new RenderStateShard.OutputStateShard(
                "tf2_uber_translucent_target",
                () -> {
                    if (Minecraft.m_91085_()) {
                        Minecraft.m_91087_().f_91060_.m_109828_().m_83947_(false);
                    }
                },
                () -> {
                    if (Minecraft.m_91085_()) {
                        Minecraft.m_91087_().m_91385_().m_83947_(false);
                    }
                }
        );

        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(shader)
                .m_173290_(texture)
                .m_110685_(transparency)
                .m_110661_(noCull)
                .m_110671_(lightmap)
                .m_110677_(overlay)
                .m_110663_(depth)
                .m_110687_(write)
                .m_110669_(viewOffset)
                .m_110675_(translucentTarget)
                .m_110691_(true);

        // A name distinct from the culled type's keeps the two render types apart.
        return RenderType.m_173215_(
                "tf2_mobs_uber_paint_nocull",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                true,
                true,
                state
        );
    }
}
