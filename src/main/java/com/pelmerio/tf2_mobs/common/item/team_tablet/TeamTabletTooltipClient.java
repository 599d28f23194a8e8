/*
 * Adds tooltip lines for tablet items on the client. Without Shift held, it appends a single hint
 * line. With Shift, it appends four shared lines and then a last line that differs for
 * AustraliumTeamTabletItem.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Dist.CLIENT registers this only on the client, where Screen and keyboard state exist.
 */
@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class TeamTabletTooltipClient {

    private TeamTabletTooltipClient() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof TeamTabletItem)) {
            return;
        }
        List<Component> tip = event.getToolTip();
        // Shift is read while the tooltip is built, so the tooltip switches between the hint and
        // the full text each time it is drawn.
        if (!Screen.hasShiftDown()) {
            tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.shift"));
            return;
        }
        tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.line1"));
        tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.line2"));
        tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.line3"));
        tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.line4"));
        // An item reaching this check has already passed the TeamTabletItem test. An Australium
        // tablet gets its own last line in place of line5.
        if (stack.getItem() instanceof AustraliumTeamTabletItem) {
            tip.add(Component.translatable("tooltip.tf2_mobs.australium_team_tablet.line1"));
        } else {
            tip.add(Component.translatable("tooltip.tf2_mobs.team_tablet.line5"));
        }
    }
}
