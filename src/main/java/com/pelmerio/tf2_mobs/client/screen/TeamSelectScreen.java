/*
 * Two-button team picker: RED sends button index 0 and BLU index 1 to the server through
 * handleInventoryButtonClick with the menu's container id. It has no slots and no texture and
 * draws only a centred title.
 */
package com.pelmerio.tf2_mobs.client.screen;

import com.pelmerio.tf2_mobs.common.menu.TeamSelectMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * 简洁两按钮的选队 GUI。
 * 不使用物品槽位，仅通过 Menu 的 clickMenuButton() 告知服务端。
 *
 * 注意：需确保具有自定义 imageWidth/Height 的界面在计算 leftPos/topPos 时已设置好。
 */
public class TeamSelectScreen extends AbstractContainerScreen<TeamSelectMenu> {

    private Button btnRed;
    private Button btnBlu;

    public TeamSelectScreen(TeamSelectMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 自定义面板尺寸（没有贴图也可以，只用文字和按钮）
        this.imageWidth = 256;
        this.imageHeight = 180;
        // 隐藏玩家物品栏标签（因为不用它）
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // From the centre, RED spans cx-120 to cx-30 and BLU cx+30 to cx+120, mirror images with a
        // 60-pixel gap.
        int cx = leftPos + imageWidth / 2;
        int cy = topPos + imageHeight / 2;

        btnRed = Button.builder(Component.literal("RED").withStyle(ChatFormatting.RED), b -> press(0))
                .bounds(cx - 120, cy - 10, 90, 20)
                .build();
        btnBlu = Button.builder(Component.literal("BLU").withStyle(ChatFormatting.BLUE), b -> press(1))
                .bounds(cx + 30, cy - 10, 90, 20)
                .build();

        addRenderableWidget(btnRed);
        addRenderableWidget(btnBlu);
    }

    /**
     * The id here is the team index, 0 or 1; nothing is sent when there is no game mode.
     */
    private void press(int btnId) {
        Minecraft mc = this.minecraft;
        if (mc != null && mc.gameMode != null) {
            // 发给服务端 Menu.clickMenuButton(by, id)
            mc.gameMode.handleInventoryButtonClick(this.menu.containerId, btnId);
        }
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        // 标题
        Component title = Component.translatable("gui.tf2_mobs.choose_team");
        int tw = this.font.width(title);
        // Centred by halving the spare width, 20 pixels below the panel top, drawn white without
        // shadow.
        gg.drawString(this.font, title, leftPos + (imageWidth - tw)/2, topPos + 20, 0xFFFFFF, false);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // 不绘制额外 labels（标题已在 renderBg 中绘制）
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so the buttons and title sit on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
