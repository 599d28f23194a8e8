// Stand-in for the host API net.minecraft.network.syncher.EntityDataSerializer, written from the mod's calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
