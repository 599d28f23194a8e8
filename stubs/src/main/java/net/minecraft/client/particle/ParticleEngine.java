// Stand-in for the host API net.minecraft.client.particle.ParticleEngine, written from the mod's calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * An empty sprite set gives a placeholder sprite, and a lifetime of zero or less gives the first
 * sprite, where Minecraft's set would throw.
 */
public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public static class MutableSpriteSet implements SpriteSet {
        private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("missingno"));
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        public void rebind(List<TextureAtlasSprite> sprites) {
            this.sprites.clear();
            this.sprites.addAll(sprites);
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            if (sprites.isEmpty()) return MISSING;
            return sprites.get(lifetime <= 0 ? 0 : age * (sprites.size() - 1) / lifetime);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? MISSING : sprites.get(random.nextInt(sprites.size()));
        }
    }
}
