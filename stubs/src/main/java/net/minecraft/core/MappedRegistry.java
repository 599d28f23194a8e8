// Stand-in for the host API net.minecraft.core.MappedRegistry, written from the mod's calls.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A null value is accepted here and gets no id, where the game's registry rejects null values
     * and refuses every write once it is frozen, a state this stub does not have.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref == null) { ref = new Holder.Reference<>(k, value); byLocation.put(k.location(), ref); }
        else ref.bindValue(value);
        if (value != null) {
            byValue.put(value, ref);
            if (!toId.containsKey(value)) { toId.put(value, byId.size()); byId.add(value); }
        }
        return ref;
    }

    /**
     * Never throws, unlike the game's registry, which refuses to create a holder without a value
     * once frozen.
     */
    public Holder.Reference<T> getOrCreateHolderOrThrow(ResourceKey<T> k) {
        return byLocation.computeIfAbsent(k.location(), l -> new Holder.Reference<>(k, null));
    }

    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(id); return r == null || !r.isBound() ? null : r.value(); }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public int getId(T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public int size() { return byId.size(); }
    @Override public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byLocation.values()) if (r.isBound()) out.add(new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()));
        return out;
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())).filter(Holder::isBound); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).filter(Holder::isBound); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    @Override public java.util.stream.Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }
    /**
     * Holders that do not belong to this registry are skipped silently; the game's registry throws
     * on them.
     */
    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        tags.clear(); tags.putAll(newTags);
        Map<Holder.Reference<T>, List<TagKey<T>>> per = new IdentityHashMap<>();
        for (Holder.Reference<T> r : byLocation.values()) per.put(r, new ArrayList<>());
        newTags.forEach((t, hs) -> { for (Holder<T> h : hs) if (h instanceof Holder.Reference<T> r && per.containsKey(r)) per.get(r).add(t); });
        per.forEach(Holder.Reference::bindTags);
    }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byId).iterator(); }
}
