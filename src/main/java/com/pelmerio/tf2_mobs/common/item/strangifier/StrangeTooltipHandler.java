/*
 * Client-only listener that appends a gray kill-count line to the tooltip of any strange stack,
 * passing the count as the argument of a translation key.
 */
package com.pelmerio.tf2_mobs.common.item.strangifier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class StrangeTooltipHandler {
    private StrangeTooltipHandler() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();

        if (!StrangeData.isStrange(stack)) {
            return;
        }

        // The line is added after the existing tooltip lines, and non-strange stacks return early
        // above with their tooltip unchanged.
        event.getToolTip().add(
                Component.translatable(
                        "tooltip.tf2_mobs.strange.kills",
                        StrangeData.getKills(stack)
                ).withStyle(ChatFormatting.GRAY)
        );
    }
}
