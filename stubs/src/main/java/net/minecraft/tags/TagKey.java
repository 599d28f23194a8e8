// Stand-in for the host API net.minecraft.tags.TagKey, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Not interned, unlike Minecraft, so equal keys may be different objects.
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry.equals(other); }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
