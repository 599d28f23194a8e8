// Stand-in for the host API net.minecraft.world.item.component.DyedItemColor, written from the mod's calls.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {}
