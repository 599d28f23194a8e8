/*
 * Keeps all raids of a level in one saved-data entry named tf2_mobs_raids, keyed by raid id. `get`
 * fetches the entry from the level's data storage, creating an empty one or loading it via `load`.
 * `put` and `remove` mark the data dirty so it is written back through `save`, which stores each
 * raid's compound in a Raids list.
 */
package com.pelmerio.tf2_mobs.common.raid;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class Tf2RaidsSavedData extends SavedData {
    private static final String NAME = "tf2_mobs_raids";

    private static final Factory<Tf2RaidsSavedData> FACTORY =
            new Factory<>(Tf2RaidsSavedData::new, Tf2RaidsSavedData::load);

    private final Map<UUID, Tf2RaidInstance> raids = new HashMap<>();

    public Collection<Tf2RaidInstance> all() {
        // A live view of the map's values: later calls to `put` or `remove` show up in it, and
        // changes made through it do not mark the data dirty.
        return raids.values();
    }

    public Tf2RaidInstance put(Tf2RaidInstance raid) {
        raids.put(raid.id, raid);
        setDirty();
        return raid;
    }

    public void remove(UUID id) {
        raids.remove(id);
        setDirty();
    }

    public static Tf2RaidsSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public static Tf2RaidsSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        Tf2RaidsSavedData data = new Tf2RaidsSavedData();
        // A tag without a Raids list yields empty data rather than an error.
        if (!tag.contains("Raids", 9)) return data;

        ListTag list = tag.getList("Raids", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag raidTag = list.getCompound(i);
            Tf2RaidInstance raid = Tf2RaidInstance.load(raidTag);
            // Raids sharing an id overwrite each other, and the last one in the list is kept.
            data.raids.put(raid.id, raid);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Tf2RaidInstance raid : raids.values()) list.add(raid.save());
        tag.put("Raids", list);
        return tag;
    }
}
