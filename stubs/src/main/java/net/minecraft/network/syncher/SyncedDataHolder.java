// Stand-in for the host API net.minecraft.network.syncher.SyncedDataHolder, written from the mod's calls.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
