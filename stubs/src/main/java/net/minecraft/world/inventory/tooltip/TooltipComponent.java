// Stand-in for the host API net.minecraft.world.inventory.tooltip.TooltipComponent, written from the mod's calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
