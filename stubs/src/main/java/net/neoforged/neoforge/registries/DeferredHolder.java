// Stand-in for the host API net.neoforged.neoforge.registries.DeferredHolder, written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;
    private Holder<R> delegate;

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    /** Binds the holder to its registered value (and the registry's own holder, for tags). */
    public void bind(R value, Holder<R> registryHolder) {
        // Nothing here reads the registry, so the holder stays unbound and get throws until this
        // is called, unlike NeoForge, whose holder looks its value up in the registry by key
        // itself.
        this.value = value;
        this.delegate = registryHolder;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) value;
    }

    @Override public R value() { return get(); }

    @SuppressWarnings("unchecked")
    public Optional<T> asOptional() { return Optional.ofNullable((T) value); }

    public ResourceLocation getId() { return key.location(); }
    @Override public ResourceKey<R> getKey() { return key; }
    @Override public boolean isBound() { return value != null; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }
    @Override public boolean is(ResourceKey<R> k) { return key.equals(k); }
    @Override public boolean is(TagKey<R> tag) { return delegate != null && delegate.is(tag); }

    @Override public boolean equals(Object o) { return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
