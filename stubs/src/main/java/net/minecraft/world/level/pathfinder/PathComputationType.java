// Stand-in for the host API net.minecraft.world.level.pathfinder.PathComputationType, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
