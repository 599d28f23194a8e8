// Stand-in for the host API net.minecraft.client.renderer.RenderType, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_KEY = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final ResourceLocation texture;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, ResourceLocation texture) {
        super(name, () -> {}, () -> {});
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.texture = texture;
    }

    private static RenderType named(String name, VertexFormat.Mode mode, ResourceLocation texture) {
        // Every type from these factories uses the NEW_ENTITY format and a 256-byte buffer, while
        // the game gives lines and lightning other vertex formats; results are cached by name and
        // texture, so repeated calls return the same instance.
        return BY_KEY.computeIfAbsent(name + ":" + texture, k -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, mode, 256, texture));
    }

    public static RenderType eyes(ResourceLocation texture) { return named("eyes", VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent", VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return named("entity_translucent_cull", VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull", VertexFormat.Mode.QUADS, texture); }
    public static RenderType lines() { return named("lines", VertexFormat.Mode.LINES, null); }
    public static RenderType lightning() { return named("lightning", VertexFormat.Mode.QUADS, null); }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Only the texture shard's location is kept; the crumbling and sort flags and all other
        // shards are ignored, and the result is not cached, unlike the game class, which applies
        // those shards when drawing.
        return new RenderType(name, format, mode, bufferSize, state.texture);
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public ResourceLocation texture() { return texture; }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final ResourceLocation texture;
        final boolean outline;

        private CompositeState(List<RenderStateShard> states, ResourceLocation texture, boolean outline) {
            this.states = states;
            this.texture = texture;
            this.outline = outline;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();
            private ResourceLocation texture;

            private Builder add(RenderStateShard s) { states.add(s); return this; }

            public Builder setShaderState(ShaderStateShard s) { return add(s); }
            public Builder setTextureState(TextureStateShard s) { texture = s.texture(); return add(s); }
            public Builder setTransparencyState(TransparencyStateShard s) { return add(s); }
            public Builder setCullState(CullStateShard s) { return add(s); }
            public Builder setLightmapState(LightmapStateShard s) { return add(s); }
            public Builder setOverlayState(OverlayStateShard s) { return add(s); }
            public Builder setWriteMaskState(WriteMaskStateShard s) { return add(s); }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(states), texture, outline); }
        }
    }
}
