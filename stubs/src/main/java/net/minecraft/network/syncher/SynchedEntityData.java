// Stand-in for the host API net.minecraft.network.syncher.SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds values and dirty flags only; the game's class also packs dirty entries and applies
 * received ones, and nothing in this stub ever clears a dirty flag once set.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID) {
            int next = 0;
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                Integer last = LAST_ID.get(c);
                if (last != null) { next = last + 1; break; }
            }
            if (next > 254) throw new IllegalArgumentException("Data value id is too big with " + next + "! (Max is 254)");
            LAST_ID.put(owner, next);
            return serializer.createAccessor(next);
        }
    }

    public static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        final T initial;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; this.initial = value; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
    }

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) { this.entity = entity; this.items = items; }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + key.id() + " was not defined for " + entity.getClass().getSimpleName());
        return (DataItem<T>) item;
    }
    public boolean has(EntityDataAccessor<?> key) { return key.id() < items.length && items[key.id()] != null; }
    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }
    public boolean isDirty() { return isDirty; }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] items;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int max = -1;
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                Integer last;
                synchronized (LAST_ID) { last = LAST_ID.get(c); }
                if (last != null) { max = last; break; }
            }
            this.items = new DataItem<?>[max + 1];
        }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            if (id >= items.length) throw new IllegalArgumentException("Data value id " + id + " is too big for " + entity.getClass().getSimpleName());
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(key, value);
            return this;
        }
        public SynchedEntityData build() {
            for (int i = 0; i < items.length; i++)
                if (items[i] == null) throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
            return new SynchedEntityData(entity, items);
        }
    }
}
