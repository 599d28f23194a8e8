/*
 * Draws a button from one texture: a background region first, then an icon region centred on top,
 * both dimmed when the supplied condition holds. The constructor fixes the texture layout;
 * setIconUv can later point the icon at another region, and renderWidget reads the dim condition
 * anew on every frame.
 */
package com.pelmerio.tf2_mobs.common.menu;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom button that stitches together background + icon UVs from the shared merc UI atlas.
 */
public class MercTexturedButton extends Button {
    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;
    private final int backgroundU;
    private final int backgroundV;
    private final int backgroundWidth;
    private final int backgroundHeight;
    /**
     * Not final, so setIconUv can swap the icon after construction.
     */
    private int iconU;
    private int iconV;
    private final int iconWidth;
    private final int iconHeight;
    /**
     * May be null; the button is then never dimmed.
     */
    private final BooleanSupplier darkenSupplier;

    public MercTexturedButton(int x, int y, int width, int height, OnPress pressAction, ResourceLocation texture,
                              int textureWidth, int textureHeight,
                              int backgroundU, int backgroundV, int backgroundWidth, int backgroundHeight,
                              int iconU, int iconV, int iconWidth, int iconHeight,
                              BooleanSupplier darkenSupplier) {
        // An empty message means no text is drawn; all visuals come from the texture.
        super(x, y, width, height, Component.empty(), pressAction, DEFAULT_NARRATION);
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.backgroundU = backgroundU;
        this.backgroundV = backgroundV;
        this.backgroundWidth = backgroundWidth;
        this.backgroundHeight = backgroundHeight;
        this.iconU = iconU;
        this.iconV = iconV;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.darkenSupplier = darkenSupplier;
    }

    public void setIconUv(int u, int v) {
        this.iconU = u;
        this.iconV = v;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        boolean dark = darkenSupplier != null && darkenSupplier.getAsBoolean();
        // Dimming scales red, green and blue to 35% and keeps alpha at full.
        float multiplier = dark ? 0.35F : 1.0F;
        graphics.setColor(multiplier, multiplier, multiplier, 1.0F);
        graphics.blit(texture, x, y, backgroundU, backgroundV, backgroundWidth, backgroundHeight, textureWidth, textureHeight);

        // Centres the icon with integer division: a 20-wide button and 16-wide icon give an offset
        // of 2, and an odd gap of 5 also gives 2.
        int iconX = x + (this.width - iconWidth) / 2;
        int iconY = y + (this.height - iconHeight) / 2;
        graphics.blit(texture, iconX, iconY, iconU, iconV, iconWidth, iconHeight, textureWidth, textureHeight);

        // Resets the colour so widgets drawn after this one are not tinted.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
