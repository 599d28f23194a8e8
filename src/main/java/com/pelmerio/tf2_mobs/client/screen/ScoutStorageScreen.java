/*
 * Draws a 3-row container panel from the vanilla chest texture and adds a Back button. Clicking
 * Back does nothing on the client except send the menu's back-to-base button id to the server,
 * where the ScoutStorageMenu handles it. The constructor sizes the panel before init, because init
 * places the button from leftPos and imageWidth.
 */
package com.pelmerio.tf2_mobs.client.screen;

import com.pelmerio.tf2_mobs.common.menu.ScoutStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of the Scout's 27-slot storage: the vanilla single-chest layout plus a Back button that
 * returns to the merc base screen.
 */
public class ScoutStorageScreen extends AbstractContainerScreen<ScoutStorageMenu> {
    private static final ResourceLocation TEX =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    private static final int ROWS = 3;

    public ScoutStorageScreen(ScoutStorageMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        // 114 px holds the title bar and the 4-row player inventory, and each chest row adds 18
        // px, so 3 rows give 168.
        this.imageHeight = 114 + ROWS * 18;
        // The player inventory label sits 94 px above the bottom edge: 168 - 94 = 74.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> {
            if (minecraft != null && minecraft.gameMode != null) {
                // handleInventoryButtonClick passes the id to the server-side menu's
                // clickMenuButton, which decides what Back does.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ScoutStorageMenu.BTN_BACK_TO_BASE);
            }
        }).bounds(leftPos + imageWidth - 48, topPos + 4, 44, 12).build());
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so that it covers the slots and widgets.
        this.renderTooltip(gg, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        // The chest rows and the player inventory are two parts of the 6-row chest texture.
        gg.blit(TEX, leftPos, topPos, 0, 0, imageWidth, ROWS * 18 + 17);
        // The second blit copies the inventory part of the 6-row texture, which starts at row 126,
        // and draws it just under the 3 chest rows at 3 * 18 + 17 = 71.
        gg.blit(TEX, leftPos, topPos + ROWS * 18 + 17, 0, 126, imageWidth, 96);
    }
}
