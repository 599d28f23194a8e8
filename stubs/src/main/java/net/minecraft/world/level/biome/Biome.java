// Stand-in for the host API net.minecraft.world.level.biome.Biome, written from the mod's calls.
package net.minecraft.world.level.biome;

/**
 * Empty here; the game's Biome holds climate and effects.
 */
public class Biome {
}
