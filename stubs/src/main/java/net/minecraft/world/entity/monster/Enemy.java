// Stand-in for the host API net.minecraft.world.entity.monster.Enemy, written from the mod's calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
