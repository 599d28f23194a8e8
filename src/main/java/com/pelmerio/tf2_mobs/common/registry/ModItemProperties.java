/*
 * Lets item models switch the team wand's texture through a "team_mode" property that reads the
 * mode stored on the stack.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.item.Tf2TeamWandItem;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItemProperties {
    private ModItemProperties() {}

    /**
     * ItemProperties is a client-side class, so this must only be called on the client.
     */
    public static void register() {
        ItemProperties.register(ModItems.TF2_TEAM_WAND.get(),
                ResourceLocation.fromNamespaceAndPath("tf2_mobs", "team_mode"),
                (stack, level, entity, seed) -> {
                    Item i = stack.getItem();
                    if (i instanceof Tf2TeamWandItem wand) {
                        // 0 = RED, 1 = BLU
                        return wand.getMode(stack) == Tf2Team.BLU ? 1.0F : 0.0F;
                    }
                    // A stack that holds any other item reads as 0, the same value as RED.
                    return 0.0F;
                }
        );
    }
}
