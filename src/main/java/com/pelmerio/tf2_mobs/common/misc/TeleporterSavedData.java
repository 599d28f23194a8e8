/*
 * Stores each level's exit teleporters and saves them with the level. Exits are grouped by an
 * (owner, linkId) key, and each group is a TreeSet sorted by placement order and then UUID. A
 * reverse map from exit UUID to key lets code remove or move an exit without a search. get returns
 * one shared instance from the level's data storage. The mutators call setDirty so that save
 * writes the change, and populateRuntime hands copies of the sets to a runtime cache.
 */
package com.pelmerio.tf2_mobs.common.misc;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class TeleporterSavedData extends SavedData {
    /**
     * Storage name passed to computeIfAbsent; a different name would make get load a separate,
     * empty entry.
     */
    private static final String DATA_NAME = "tf2_mobs_teleporter_registry";

    // Persistence tags
    private static final String KEY_EXITS_BY_KEY = "ExitsByKey";
    /**
     * load and save both read and write these tag names, so a change in one place would break the
     * other.
     */
    private static final String KEY_OWNER = "Owner";
    private static final String KEY_LINK_ID = "LinkId";
    private static final String KEY_EXITS = "Exits";

    private static final String KEY_UUID = "Uuid";
    private static final String KEY_ENTITY_ID = "EntityId";
    private static final String KEY_X = "X";
    private static final String KEY_Y = "Y";
    private static final String KEY_Z = "Z";
    private static final String KEY_CX = "Cx";
    private static final String KEY_CZ = "Cz";
    private static final String KEY_ORDER = "Order";

    /**
     * Record equality on owner and linkId lets Key serve as a HashMap key.
     */
    public record Key(UUID owner, int linkId) {}

    public record ExitRecord(UUID entityUuid, int entityId, BlockPos pos, ChunkPos chunkPos, long placedOrder) {}

    /**
     * The UUID tie-break matters because a TreeSet treats a compare result of 0 as a duplicate.
     * For example, two exits that both have order 5 but different UUIDs are both kept, and first()
     * gives the earliest placed.
     */
    private static final Comparator<ExitRecord> EXIT_ORDER = Comparator
            .comparingLong(ExitRecord::placedOrder)
            .thenComparing(ExitRecord::entityUuid);

    private final Map<Key, TreeSet<ExitRecord>> exitsByKey = new HashMap<>();
    /**
     * upsertExit and removeExitUuid update this map together with exitsByKey.
     */
    private final Map<UUID, Key> keyByExitUuid = new HashMap<>();

    /**
     * The constructor builds fresh data, and load rebuilds data from the stored tag.
     */
    private static final Factory<TeleporterSavedData> FACTORY = new Factory<>(
            TeleporterSavedData::new,
            TeleporterSavedData::load
    );

    public static TeleporterSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /** Copy persisted exits into the runtime caches (used by TeleporterRegistry constructor). */
    public void populateRuntime(Map<Key, TreeSet<ExitRecord>> outExitsByKey,
                                Map<UUID, Key> outKeyByExitUuid) {
        // Clearing first means the outputs hold only the persisted state.
        outExitsByKey.clear();
        outKeyByExitUuid.clear();

        for (Map.Entry<Key, TreeSet<ExitRecord>> e : exitsByKey.entrySet()) {
            // A new TreeSet per group means the caller can change its sets without changing the
            // persisted ones.
            TreeSet<ExitRecord> copy = new TreeSet<>(EXIT_ORDER);
            copy.addAll(e.getValue());
            outExitsByKey.put(e.getKey(), copy);
        }
        outKeyByExitUuid.putAll(keyByExitUuid);
    }

    public boolean hasAnyExit(UUID owner, int linkId) {
        if (owner == null) return false;
        // A negative linkId is clamped to 0, so -3 looks up bucket 0, the same clamp that load
        // applies.
        TreeSet<ExitRecord> set = exitsByKey.get(new Key(owner, Math.max(0, linkId)));
        return set != null && !set.isEmpty();
    }

    @Nullable
    public ExitRecord getPrimaryExitRecord(UUID owner, int linkId) {
        if (owner == null) return null;
        TreeSet<ExitRecord> set = exitsByKey.get(new Key(owner, Math.max(0, linkId)));
        if (set == null || set.isEmpty()) return null;
        return set.first();
    }

    @Nullable
    public Key getKeyByExitUuid(UUID exitUuid) {
        return exitUuid == null ? null : keyByExitUuid.get(exitUuid);
    }

    public void upsertExit(Key key, ExitRecord rec) {
        if (key == null || rec == null || rec.entityUuid() == null) return;

        // If this UUID was previously registered under a different key, move it.
        Key existingKey = keyByExitUuid.get(rec.entityUuid());
        // Removing the UUID from its old bucket keeps each UUID in one bucket only.
        if (existingKey != null && !existingKey.equals(key)) {
            removeExitUuid(rec.entityUuid());
        }

        TreeSet<ExitRecord> set = exitsByKey.computeIfAbsent(key, k -> new TreeSet<>(EXIT_ORDER));
        // The old record must be removed by UUID before add. add compares with EXIT_ORDER, so a
        // record with the same UUID but a new order would sit next to the old one. A record with
        // the same order and UUID would be dropped, leaving the old position in place.
        set.removeIf(r -> r.entityUuid().equals(rec.entityUuid()));
        set.add(rec);
        keyByExitUuid.put(rec.entityUuid(), key);
        setDirty();
    }

    public void removeExitUuid(UUID exitUuid) {
        if (exitUuid == null) return;
        Key existingKey = keyByExitUuid.remove(exitUuid);
        // An unknown UUID returns without marking the data dirty.
        if (existingKey == null) return;

        TreeSet<ExitRecord> set = exitsByKey.get(existingKey);
        if (set != null) {
            set.removeIf(r -> r.entityUuid().equals(exitUuid));
            // Empty buckets are dropped, so hasAnyExit returns false and save writes no group for
            // them.
            if (set.isEmpty()) exitsByKey.remove(existingKey);
        }
        setDirty();
    }

    public void removeExit(Key key, UUID exitUuid) {
        if (key == null || exitUuid == null) return;

        TreeSet<ExitRecord> set = exitsByKey.get(key);
        if (set != null) {
            set.removeIf(r -> r.entityUuid().equals(exitUuid));
            if (set.isEmpty()) exitsByKey.remove(key);
        }

        // The reverse entry is cleared even if the UUID was not in the given key's bucket.
        keyByExitUuid.remove(exitUuid);
        setDirty();
    }

    /** Update an exit record's position (upsert). */
    public void refreshExitPosition(Key key, ExitRecord rec) {
        // Because this goes through upsertExit, a record passed with a different key is moved to
        // that key.
        upsertExit(key, rec);
    }

    // ---- SavedData save/load ----

    public static TeleporterSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TeleporterSavedData data = new TeleporterSavedData();

        // getList returns an empty list when the tag is missing, so a fresh tag loads as empty
        // data.
        ListTag keys = tag.getList(KEY_EXITS_BY_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < keys.size(); i++) {
            CompoundTag keyTag = keys.getCompound(i);
            if (!keyTag.hasUUID(KEY_OWNER)) continue;
            UUID owner = keyTag.getUUID(KEY_OWNER);
            // Clamped to 0 or more, which matches how the lookup methods clamp linkId.
            int linkId = Math.max(0, keyTag.getInt(KEY_LINK_ID));
            Key key = new Key(owner, linkId);

            TreeSet<ExitRecord> set = new TreeSet<>(EXIT_ORDER);
            ListTag exits = keyTag.getList(KEY_EXITS, Tag.TAG_COMPOUND);
            for (int j = 0; j < exits.size(); j++) {
                CompoundTag rec = exits.getCompound(j);
                if (!rec.hasUUID(KEY_UUID)) continue;

                UUID uuid = rec.getUUID(KEY_UUID);
                // -1 marks an exit saved without an entity id.
                int entityId = rec.contains(KEY_ENTITY_ID, Tag.TAG_INT) ? rec.getInt(KEY_ENTITY_ID) : -1;
                BlockPos pos = new BlockPos(rec.getInt(KEY_X), rec.getInt(KEY_Y), rec.getInt(KEY_Z));
                // When the chunk coordinates are missing, they are worked out from the block
                // position; for example, X=37 gives chunk x 2, and X=-1 gives chunk x -1.
                int cx = rec.contains(KEY_CX, Tag.TAG_INT) ? rec.getInt(KEY_CX) : new ChunkPos(pos).x;
                int cz = rec.contains(KEY_CZ, Tag.TAG_INT) ? rec.getInt(KEY_CZ) : new ChunkPos(pos).z;
                // A missing order becomes 0 and a negative one is clamped to 0, so such exits sort
                // first.
                long order = rec.contains(KEY_ORDER, Tag.TAG_LONG) ? Math.max(0L, rec.getLong(KEY_ORDER)) : 0L;
                ExitRecord record = new ExitRecord(uuid, entityId, pos, new ChunkPos(cx, cz), order);
                set.add(record);
                // If a UUID appears in more than one group, the group read last wins in the
                // reverse map.
                data.keyByExitUuid.put(uuid, key);
            }

            if (!set.isEmpty()) {
                data.exitsByKey.put(key, set);
            }
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag keys = new ListTag();
        for (Map.Entry<Key, TreeSet<ExitRecord>> e : exitsByKey.entrySet()) {
            Key key = e.getKey();
            TreeSet<ExitRecord> set = e.getValue();
            // Empty sets are skipped; load would drop them anyway.
            if (set == null || set.isEmpty()) continue;

            CompoundTag keyTag = new CompoundTag();
            keyTag.putUUID(KEY_OWNER, key.owner());
            keyTag.putInt(KEY_LINK_ID, key.linkId());

            ListTag exits = new ListTag();
            // Records are written in EXIT_ORDER, and load rebuilds the same order with the same
            // comparator.
            for (ExitRecord r : set) {
                CompoundTag rec = new CompoundTag();
                rec.putUUID(KEY_UUID, r.entityUuid());
                rec.putInt(KEY_ENTITY_ID, r.entityId());
                rec.putInt(KEY_X, r.pos().getX());
                rec.putInt(KEY_Y, r.pos().getY());
                rec.putInt(KEY_Z, r.pos().getZ());
                rec.putInt(KEY_CX, r.chunkPos().x);
                rec.putInt(KEY_CZ, r.chunkPos().z);
                rec.putLong(KEY_ORDER, r.placedOrder());
                exits.add(rec);
            }
            keyTag.put(KEY_EXITS, exits);
            keys.add(keyTag);
        }

        tag.put(KEY_EXITS_BY_KEY, keys);
        return tag;
    }
}
