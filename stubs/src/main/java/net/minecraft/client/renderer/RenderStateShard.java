// Stand-in for the host API net.minecraft.client.renderer.RenderStateShard, written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    @Override public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;
        /**
         * Setup and clear do nothing here, while the game class sets this shader on the render
         * system.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = shader; }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        /**
         * The blur and mipmap flags are ignored and nothing is bound on setup, unlike the game
         * class.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture", () -> {}, () -> {}); this.texture = texture; }
        public ResourceLocation texture() { return texture; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;
        /**
         * Every flag shard has empty setup and clear here, so cull, lightmap and overlay change no
         * render state as they do in the game.
         */
        public BooleanStateShard(String name, boolean enabled) { super(name, () -> {}, () -> {}); this.enabled = enabled; }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean useCull) { super("cull", useCull); }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean useLightmap) { super("lightmap", useLightmap); }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean useOverlay) { super("overlay", useOverlay); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor, writeDepth;
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) { super("write_mask", () -> {}, () -> {}); this.writeColor = writeColor; this.writeDepth = writeDepth; }
    }
}
