package com.pelmerio.tf2_mobs.common.misc;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Registry for the teleporter system.
 *
 * - We keep a runtime index by (owner, linkId) for fast lookups, mirrored into TeleporterSavedData.
 *
 * Selection rules:
 * - Pick the primary exit by earliest placedOrder, tie-breaker by UUID.
 * - No distance constraints.
 */
public final class TeleporterRegistry {
    /**
     * Registries are kept per level and held weakly, so an unloaded level and its registry can be
     * collected.
     */
    private static final Map<ServerLevel, TeleporterRegistry> BY_LEVEL = new WeakHashMap<>();

    private final WeakReference<ServerLevel> level;

    private final TeleporterSavedData saved;

    public static TeleporterRegistry get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, TeleporterRegistry::new);
    }

    /**
     * Owner plus linkId identify a link bucket; equals and hashCode both use the two fields so
     * HashMap lookups match.
     */
    private static final class Key {
        final UUID owner;
        final int linkId;

        Key(UUID owner, int linkId) {
            this.owner = owner;
            this.linkId = linkId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key other)) return false;
            return linkId == other.linkId && owner.equals(other.owner);
        }

        @Override
        public int hashCode() {
            return 31 * owner.hashCode() + linkId;
        }
    }

    public record ExitRecord(UUID entityUuid, int entityId, BlockPos pos, ChunkPos chunkPos, long placedOrder) {
    }

    /** Runtime index for the loaded level (fast lookups). Backed by TeleporterSavedData. */
    private final Map<Key, TreeSet<ExitRecord>> exitsByKey = new HashMap<>();
    /** Runtime reverse index: exit UUID -> Key. */
    private final Map<UUID, Key> keyByExitUuid = new HashMap<>();

    /**
     * Runtime maps are rebuilt from saved data once per level; entity ids in records are kept as
     * stored and not resolved here.
     */
    private TeleporterRegistry(ServerLevel level) {
        this.level = new WeakReference<>(level);
        this.saved = TeleporterSavedData.get(level);

        // Hydrate runtime caches from persisted registry (do NOT resolve entities by entityId immediately).
        Map<TeleporterSavedData.Key, TreeSet<TeleporterSavedData.ExitRecord>> persistedExitsByKey = new HashMap<>();
        Map<UUID, TeleporterSavedData.Key> persistedKeyByExitUuid = new HashMap<>();
        saved.populateRuntime(persistedExitsByKey, persistedKeyByExitUuid);

        // Copy into runtime maps, ordered by EXIT_ORDER.
        for (Map.Entry<TeleporterSavedData.Key, TreeSet<TeleporterSavedData.ExitRecord>> e : persistedExitsByKey.entrySet()) {
            TeleporterSavedData.Key sk = e.getKey();
            Key rk = new Key(sk.owner(), sk.linkId());
            // Each bucket needs the same EXIT_ORDER as the saved data so set.first() picks the
            // same primary on both sides.
            TreeSet<ExitRecord> set = new TreeSet<>(EXIT_ORDER);
            for (TeleporterSavedData.ExitRecord r : e.getValue()) {
                set.add(new ExitRecord(r.entityUuid(), r.entityId(), r.pos(), r.chunkPos(), r.placedOrder()));
            }
            exitsByKey.put(rk, set);
        }
        for (Map.Entry<UUID, TeleporterSavedData.Key> e : persistedKeyByExitUuid.entrySet()) {
            TeleporterSavedData.Key sk = e.getValue();
            keyByExitUuid.put(e.getKey(), new Key(sk.owner(), sk.linkId()));
        }
    }

    private TeleporterSavedData.Key toSavedKey(Key k) {
        return new TeleporterSavedData.Key(k.owner, k.linkId);
    }

    private TeleporterSavedData.ExitRecord toSavedRec(ExitRecord r) {
        return new TeleporterSavedData.ExitRecord(r.entityUuid, r.entityId, r.pos, r.chunkPos, r.placedOrder);
    }

    private void upsertRuntime(Key key, ExitRecord rec) {
        // Removal by UUID comes before add because EXIT_ORDER compares placedOrder first, so a
        // changed order for the same UUID would otherwise leave two entries.
        TreeSet<ExitRecord> set = exitsByKey.computeIfAbsent(key, k -> new TreeSet<>(EXIT_ORDER));
        // Remove same UUID if present then upsert.
        set.removeIf(r -> r.entityUuid.equals(rec.entityUuid));
        set.add(rec);
        keyByExitUuid.put(rec.entityUuid, key);
    }

    private void removeRuntimeUuid(UUID uuid) {
        Key existingKey = keyByExitUuid.remove(uuid);
        if (existingKey == null) return;
        TreeSet<ExitRecord> set = exitsByKey.get(existingKey);
        if (set != null) {
            set.removeIf(r -> r.entityUuid.equals(uuid));
            if (set.isEmpty()) exitsByKey.remove(existingKey);
        }
    }

    /**
     * Sorted by placedOrder ascending, then UUID, so records with equal order still stay distinct
     * and the order is deterministic.
     */
    private static final Comparator<ExitRecord> EXIT_ORDER = Comparator
            .comparingLong(ExitRecord::placedOrder)
            .thenComparing(ExitRecord::entityUuid);

    /** Registers an exit teleporter of this level under its (owner, linkId) key. */
    public void registerExit(AbstractTeleporterEntity tele) {
        if (tele == null) return;
        // Only exits living in this registry's own level are accepted.
        if (!(tele.level() instanceof ServerLevel sl) || sl != level.get()) return;
        UUID owner = tele.getOwnerUuid();
        if (owner == null) return;
        // Negative link ids are clamped to 0, matching every lookup in this class and in the saved
        // data.
        int linkId = Math.max(0, tele.getLinkId());
        if (!tele.isExitMode()) return;

        Key key = new Key(owner, linkId);
        UUID teleUuid = tele.getUUID();
        // Remove old mapping if UUID was previously registered under a different key.
        Key existing = keyByExitUuid.get(teleUuid);
        // When the exit has moved to a new key, it is dropped from both stores first so it never
        // sits in two buckets.
        if (existing != null && !existing.equals(key)) {
            unregisterExitUuid(teleUuid);
        }

        ExitRecord rec = new ExitRecord(teleUuid, tele.getId(), tele.blockPosition().immutable(),
            new ChunkPos(tele.blockPosition()),
                Math.max(0L, tele.getPlacedOrder()));
        // Saved data is written before the runtime maps, keeping both indexes in the same state
        // after each call.
        saved.upsertExit(toSavedKey(key), toSavedRec(rec));
        upsertRuntime(key, rec);
    }

    public void unregisterExit(AbstractTeleporterEntity tele) {
        if (tele == null) return;
        unregisterExitUuid(tele.getUUID());
    }

    /**
     * Unregister by UUID, without needing a live entity instance.
     */
    public void unregisterExitUuid(UUID teleUuid) {
        if (teleUuid == null) return;
        saved.removeExitUuid(teleUuid);
        removeRuntimeUuid(teleUuid);
    }

    /** Call when owner/linkId changes for an exit. */
    public void onExitKeyChanged(AbstractTeleporterEntity tele,
                                 UUID oldOwner,
                                 int oldLinkId,
                                 boolean oldExitMode) {
        if (tele == null) return;
        // Remove old bucket if it was registered under the old key.
        if (oldExitMode && oldOwner != null) {
            // The old key is clamped the same way as at registration so the removal finds the
            // bucket it was stored under.
            Key oldKey = new Key(oldOwner, Math.max(0, oldLinkId));
            UUID uuid = tele.getUUID();
            saved.removeExit(toSavedKey(oldKey), uuid);
            // Keep runtime in sync with the saved data.
            TreeSet<ExitRecord> set = exitsByKey.get(oldKey);
            if (set != null) {
                set.removeIf(r -> r.entityUuid.equals(uuid));
                if (set.isEmpty()) exitsByKey.remove(oldKey);
            }
            keyByExitUuid.remove(uuid);
        }
        // Re-registers under the current key; if the teleporter is no longer an exit, registerExit
        // returns early and it stays removed.
        registerExit(tele);
    }

    public boolean hasAnyExit(UUID owner, int linkId) {
        if (owner == null) return false;
        TreeSet<ExitRecord> set = exitsByKey.get(new Key(owner, Math.max(0, linkId)));
        return set != null && !set.isEmpty();
    }

    @Nullable
    public ExitRecord getPrimaryExitRecord(UUID owner, int linkId) {
        if (owner == null) return null;
        TreeSet<ExitRecord> set = exitsByKey.get(new Key(owner, Math.max(0, linkId)));
        if (set == null || set.isEmpty()) return null;
        // Returns the earliest placed exit by EXIT_ORDER without checking that the entity still
        // exists.
        return set.first();
    }

    /**
     * Resolve the primary exit entity (earliest placedOrder) for a link key, by looking it up in the loaded world.
     * Returns null if not currently loaded/resolvable.
     */
    @Nullable
    public AbstractTeleporterEntity getPrimaryExitEntityLoaded(UUID owner, int linkId) {
        if (owner == null) return null;
        ServerLevel level = this.level.get();
        if (level == null) return null;
        Key key = new Key(owner, Math.max(0, linkId));
        TreeSet<ExitRecord> set = exitsByKey.get(key);
        if (set == null || set.isEmpty()) return null;

        // Walk in "primary" order and resolve the first that is actually loaded.
        while (!set.isEmpty()) {
            ExitRecord rec = set.first();

            // If the chunk isn't loaded, we can't resolve this exit; don't delete it based on an unloaded chunk.
            if (!level.getChunkSource().hasChunk(rec.chunkPos.x, rec.chunkPos.z)) return null;

            Entity e = level.getEntity(rec.entityUuid);
            if (e instanceof AbstractTeleporterEntity tele && tele.isAlive() && tele.isExitMode()) {
                UUID tOwner = tele.getOwnerUuid();
                // Owner and link are checked again, since the entity may have changed key without
                // the registry being told.
                if (tOwner != null && tOwner.equals(owner) && tele.getLinkId() == Math.max(0, linkId)) {
                    return tele;
                }
            }

            // Stale (dead/not found/mismatch).
            UUID uuid = rec.entityUuid;
            saved.removeExitUuid(uuid);
            removeRuntimeUuid(uuid);

            // Refresh local set snapshot.
            set = exitsByKey.get(key);
            if (set == null) return null;
        }
        return null;
    }

    /** Called when an exit teleporter changes its position within a loaded level. */
    public void refreshExitPosition(AbstractTeleporterEntity tele) {
        if (tele == null) return;
        if (!(tele.level() instanceof ServerLevel sl) || sl != level.get()) return;
        UUID uuid = tele.getUUID();
        Key key = keyByExitUuid.get(uuid);
        // Exits that were never registered are not added by a move; only known UUIDs are
        // refreshed.
        if (key == null) return;

        ExitRecord rec = new ExitRecord(uuid, tele.getId(), tele.blockPosition().immutable(),
            new ChunkPos(tele.blockPosition()),
                Math.max(0L, tele.getPlacedOrder()));
        saved.refreshExitPosition(toSavedKey(key), toSavedRec(rec));
        upsertRuntime(key, rec);
    }
}
