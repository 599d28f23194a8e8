// Stand-in for the host API net.minecraft.client.gui.screens.inventory.InventoryScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    /**
     * Draws nothing here, unlike Minecraft.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {}
}
