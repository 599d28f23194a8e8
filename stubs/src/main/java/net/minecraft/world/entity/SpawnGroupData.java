// Stand-in for the host API net.minecraft.world.entity.SpawnGroupData, written from the mod's calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
