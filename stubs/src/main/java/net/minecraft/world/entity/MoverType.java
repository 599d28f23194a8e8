// Stand-in for the host API net.minecraft.world.entity.MoverType, written from the mod's calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
