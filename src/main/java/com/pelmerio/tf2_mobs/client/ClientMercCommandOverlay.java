/*
 * Draws the voice command list on the HUD after the rest of the GUI each frame, but only while
 * ClientMercCommandMenu reports the menu as open. It renders a translated title and four numbered
 * entries in the same order as the command keys handled on tick.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.voice_commands.MercVoiceCommand;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD overlay for the Mercenary Command Menu, listing the selectable voice commands.
 */
@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class ClientMercCommandOverlay {
    private ClientMercCommandOverlay() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // The menu's own tick closes it when a screen opens or the player dies, so this check
        // alone keeps the overlay in step with it.
        if (!ClientMercCommandMenu.isOpen()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // hideGui is the option that hides the HUD, and the menu is hidden along with it.
        if (mc.options.hideGui) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;

        int x = 8;
        // The block starts 36 scaled pixels above the vertical centre. At a scaled height of 240,
        // the title sits at y=84 and the entries at 98, 110, 122 and 134.
        int y = mc.getWindow().getGuiScaledHeight() / 2 - 36;
        int line = 12;
        // The colour is ARGB, so 0xFFFFFFFF is fully opaque white.
        int color = 0xFFFFFFFF;

        // Header
        drawLine(g, font, x, y, Component.translatable("command.tf2_mobs.voice.title"), color);
        // The extra 2 pixels separate the title from the first entry.
        y += line + 2;

        drawLine(g, font, x, y, Component.literal("1. ").append(Component.translatable(MercVoiceCommand.MEDIC.translationKey())), color); y += line;
        drawLine(g, font, x, y, Component.literal("2. ").append(Component.translatable(MercVoiceCommand.HELP.translationKey())), color); y += line;
        drawLine(g, font, x, y, Component.literal("3. ").append(Component.translatable(MercVoiceCommand.GO.translationKey())), color); y += line;
        drawLine(g, font, x, y, Component.literal("4. ").append(Component.translatable(MercVoiceCommand.UBER.translationKey())), color);
    }

    private static void drawLine(GuiGraphics g, Font font, int x, int y, Component text, int color) {
        // The final true argument draws the text with a drop shadow, so it stays readable on
        // bright backgrounds.
        g.drawString(font, text, x, y, color, true);
    }
}
