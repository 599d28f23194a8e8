package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.recipes.SuspiciousBreadAwkwardBrewingRecipe;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

/**
 * Registers custom brewing recipes for Suspicious Bread.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class ModBrewing {
    private ModBrewing() {}

    /**
     * Runs each time the server builds its brewing recipes, into a fresh builder.
     */
    @SubscribeEvent
    public static void register(RegisterBrewingRecipesEvent event) {
        // Water potion + Suspicious Bread item -> Awkward potion
        event.getBuilder().addRecipe(new SuspiciousBreadAwkwardBrewingRecipe());
    }
}
