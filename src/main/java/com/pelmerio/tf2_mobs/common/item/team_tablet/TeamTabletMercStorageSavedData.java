/*
 * Server-wide saved data that maps each player UUID to that player's tablets, keyed by tablet
 * UUID, each with a TabletState. A TabletState holds stored merc entity NBT snapshots, plus
 * game-tick fields for a dismiss session, the last action-bar tick and a cooldown. load and save
 * convert the whole map to and from a Players list, where each entry has a Tablets list and each
 * tablet has Stored entries that wrap merc NBT under an Entity key. clearStored and setStored mark
 * the data dirty. Direct edits to the public fields, or new states from getOrCreate, do not, so
 * they are written only once something else marks the data dirty.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side storage of per-player, per-tablet dismissed merc snapshots.
 */
public class TeamTabletMercStorageSavedData extends SavedData {
    private static final String NAME = "tf2_mobs_team_tablet_storage";
    private static final Factory<TeamTabletMercStorageSavedData> FACTORY =
            new Factory<>(TeamTabletMercStorageSavedData::new, TeamTabletMercStorageSavedData::load);

    public static TeamTabletMercStorageSavedData get(MinecraftServer server) {
        // The overworld's storage is always used, so one instance serves every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Saved entity data for one merc. */
    public static final class MercRecord {
        /**
         * The tag is kept by reference here; save writes a copy of it.
         */
        public final CompoundTag nbt;

        public MercRecord(CompoundTag nbt) {
            this.nbt = nbt;
        }
    }

    /** Per-tablet dismiss cooldown and timed dismiss session (server game ticks). */
    public static final class TabletState {
        public final UUID tabletId;
        /**
         * clearStored and setStored derive this flag from the list, but load reads it as its own
         * saved value.
         */
        public boolean hasStored;
        public final List<MercRecord> stored = new ArrayList<>();
        /** End time for dismiss session; {@code -1} = inactive. */
        public long dismissEndGameTime = -1L;
        /**
         * Defaults to -1, like the other tick fields, meaning no tick recorded.
         */
        public long dismissLastActionbarTick = -1L;
        /** Cooldown end tick (exclusive); {@code -1} = none. */
        public long cooldownUntilGameTime = -1L;

        public TabletState(UUID tabletId) {
            this.tabletId = tabletId;
        }
    }

    /**
     * Outer key is the player UUID; inner key is the tablet UUID.
     */
    private final Map<UUID, Map<UUID, TabletState>> byPlayer = new HashMap<>();

    public static TeamTabletMercStorageSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        TeamTabletMercStorageSavedData data = new TeamTabletMercStorageSavedData();
        ListTag players = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pt = players.getCompound(i);
            // Player entries without a Player UUID are dropped, as are tablets without a TabletId
            // below.
            if (!pt.hasUUID("Player")) {
                continue;
            }
            UUID playerId = pt.getUUID("Player");
            Map<UUID, TabletState> tablets = new HashMap<>();
            ListTag tabletList = pt.getList("Tablets", Tag.TAG_COMPOUND);
            for (int j = 0; j < tabletList.size(); j++) {
                CompoundTag tt = tabletList.getCompound(j);
                if (!tt.hasUUID("TabletId")) {
                    continue;
                }
                UUID tabletId = tt.getUUID("TabletId");
                TabletState ts = new TabletState(tabletId);
                ts.hasStored = tt.getBoolean("HasStored");
                // Missing tick keys load as -1, the same as the field defaults.
                ts.dismissEndGameTime = tt.contains("DismissEnd") ? tt.getLong("DismissEnd") : -1L;
                ts.dismissLastActionbarTick =
                        tt.contains("DismissLastBar") ? tt.getLong("DismissLastBar") : -1L;
                ts.cooldownUntilGameTime =
                        tt.contains("CooldownUntil") ? tt.getLong("CooldownUntil") : -1L;
                ListTag stored = tt.getList("Stored", Tag.TAG_COMPOUND);
                for (int k = 0; k < stored.size(); k++) {
                    CompoundTag rec = stored.getCompound(k);
                    // Stored records without an Entity compound are dropped.
                    if (rec.contains("Entity", Tag.TAG_COMPOUND)) {
                        ts.stored.add(new MercRecord(rec.getCompound("Entity")));
                    }
                }
                tablets.put(tabletId, ts);
            }
            // A player whose tablets were all invalid gets no entry.
            if (!tablets.isEmpty()) {
                data.byPlayer.put(playerId, tablets);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<UUID, TabletState>> pe : byPlayer.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.putUUID("Player", pe.getKey());
            ListTag tablets = new ListTag();
            for (TabletState s : pe.getValue().values()) {
                CompoundTag tt = new CompoundTag();
                tt.putUUID("TabletId", s.tabletId);
                tt.putBoolean("HasStored", s.hasStored);
                // All three tick values are always written, including -1, so load reads them back
                // exactly.
                tt.putLong("DismissEnd", s.dismissEndGameTime);
                tt.putLong("DismissLastBar", s.dismissLastActionbarTick);
                tt.putLong("CooldownUntil", s.cooldownUntilGameTime);
                ListTag stored = new ListTag();
                for (MercRecord r : s.stored) {
                    CompoundTag rt = new CompoundTag();
                    // The copy keeps the saved tag separate from the live record.
                    rt.put("Entity", r.nbt.copy());
                    stored.add(rt);
                }
                tt.put("Stored", stored);
                tablets.add(tt);
            }
            pt.put("Tablets", tablets);
            players.add(pt);
        }
        tag.put("Players", players);
        return tag;
    }

    private Map<UUID, TabletState> getPlayerMap(UUID playerId) {
        // Looking up a state through here creates an empty player map even when no tablet state
        // follows.
        return byPlayer.computeIfAbsent(playerId, k -> new HashMap<>());
    }

    public TabletState getOrCreate(UUID playerId, UUID tabletId) {
        return getPlayerMap(playerId).computeIfAbsent(tabletId, TabletState::new);
    }

    @Nullable
    public TabletState getIfPresent(UUID playerId, UUID tabletId) {
        Map<UUID, TabletState> m = byPlayer.get(playerId);
        // Unlike getOrCreate, this never adds entries.
        return m == null ? null : m.get(tabletId);
    }

    public static boolean isCooldownActive(TabletState s, long gameTime) {
        // The end tick is exclusive. For example, with an end tick of 1000, the cooldown is active
        // at tick 999 and over at tick 1000.
        return s.cooldownUntilGameTime > gameTime;
    }

    public static int cooldownSecondsLeft(TabletState s, long gameTime) {
        if (s.cooldownUntilGameTime <= gameTime) {
            return 0;
        }
        long ticks = s.cooldownUntilGameTime - gameTime;
        // Rounds up to whole seconds: 21 ticks give (21+19)/20 = 2, 20 ticks give 1, and 1 tick
        // gives 1. The result is capped at 3600.
        return (int) Mth.clamp((ticks + 19L) / 20L, 0L, 3600L);
    }

    public static boolean isDismissActive(TabletState s) {
        // Only the sign is checked, so a session whose end tick has already passed still counts as
        // active until the field is reset to -1.
        return s.dismissEndGameTime >= 0L;
    }

    public static int dismissSecondsLeft(TabletState s, long gameTime) {
        if (s.dismissEndGameTime <= gameTime) {
            return 0;
        }
        long ticks = s.dismissEndGameTime - gameTime;
        // Uses the same round-up as the cooldown, capped at 60 seconds; for example, 1 tick left
        // shows as 1 second.
        return (int) Mth.clamp((ticks + 19L) / 20L, 0L, 60L);
    }

    public void clearStored(TabletState s) {
        s.stored.clear();
        s.hasStored = false;
        setDirty();
    }

    public void setStored(TabletState s, List<MercRecord> records) {
        s.stored.clear();
        // The passed list is not kept, but the MercRecord objects in it are shared.
        s.stored.addAll(records);
        s.hasStored = !records.isEmpty();
        setDirty();
    }

    @Nullable
    public Map<UUID, TabletState> getPlayerTablets(UUID playerId) {
        // Returns the live map, or null; no entry is created.
        return byPlayer.get(playerId);
    }

    @Nullable
    public static ResourceLocation getEntityIdFromTag(CompoundTag entityTag) {
        if (!entityTag.contains("id", Tag.TAG_STRING)) {
            return null;
        }
        // Returns null when there is no string id, or when tryParse cannot read it as a
        // ResourceLocation.
        return ResourceLocation.tryParse(entityTag.getString("id"));
    }
}
