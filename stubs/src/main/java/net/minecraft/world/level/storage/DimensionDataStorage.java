// Stand-in for the host API net.minecraft.world.level.storage.DimensionDataStorage, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && saved.containsKey(name)) {
            d = factory.deserializer().apply(saved.get(name), registries);
            cache.put(name, d);
        }
        return (T) d;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) { d = factory.constructor().get(); set(name, d); }
        return d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        cache.forEach((name, d) -> {
            // Keeps tags in memory instead of files, and also saves entries never saved before
            // even when clean; the real storage writes only dirty data.
            if (d.isDirty() || !saved.containsKey(name)) { saved.put(name, d.save(new CompoundTag(), registries)); d.setDirty(false); }
        });
    }

    public void reload() { save(); cache.clear(); }
}
