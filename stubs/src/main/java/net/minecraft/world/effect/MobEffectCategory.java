// Stand-in for the host API net.minecraft.world.effect.MobEffectCategory, written from the mod's calls.
package net.minecraft.world.effect;

/**
 * Minecraft's enum also carries tooltip formatting, which this stub lacks.
 */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
