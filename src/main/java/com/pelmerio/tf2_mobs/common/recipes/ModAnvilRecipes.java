package com.pelmerio.tf2_mobs.common.recipes;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.item.strangifier.StrangeData;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

/**
 * All anvil interactions that modify existing items:
 * - Team Tablet + Australium Ingot -> Australium Team Tablet
 * - Any item + Strangifier -> Strange version
 * - Strange item renaming in anvil -> update respective strange name parts
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class ModAnvilRecipes {
    private ModAnvilRecipes() {}

    // ---------------------------------------------------------------------
    // Anvil operations (Left/right/cost)
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        if (left.isEmpty()) return;

        /*
         -----------------------------------------
         RENAME Strange items in anvil
         -----------------------------------------
         Anvil rename path passes through anvils with right=empty.
         We need to treat this first so we can modify the display name of strange items.
        */
        if (StrangeData.isStrange(left) && right.isEmpty()) {
            // Strange items are checked before the empty-right return below, because a plain
            // rename reaches this event with an empty right slot and would otherwise fall through
            // unhandled.
            handleStrangeRename(event, left);
            return;
        }

        // Every recipe below needs a right-hand item, so an empty right slot that is not a strange
        // rename leaves the vanilla anvil result untouched.
        if (right.isEmpty()) return;

        /*
         -----------------------------------------
         TEAM TABLET + AUSTRALIUM UPGRADE
         -----------------------------------------
         */
        if (left.is(ModItems.TEAM_TABLET) && right.is(ModItems.AUSTRALIUM_INGOT)) {
            ItemStack upgraded = new ItemStack(ModItems.AUSTRALIUM_TEAM_TABLET.get());
            // The tablet's components are applied onto the new stack, so data stored on the plain
            // tablet is carried over to the Australium version.
            upgraded.applyComponents(left.getComponents()); // keep the tablet's component data
            event.setOutput(upgraded);
            event.setCost(1L);
            // Material cost 1 consumes exactly one ingot from the right stack, even when more are
            // present.
            event.setMaterialCost(1);
            return;
        }

        /*
         -----------------------------------------
         STRANGIFIER: transform item -> strange item
         -----------------------------------------
         */
        if (right.is(ModItems.STRANGIFIER)) {
            // Returning without an output on an already strange item leaves the vanilla result in
            // place, so a second Strangifier is not consumed to re-strangify it.
            if (StrangeData.isStrange(left)) return; // already strange
            ItemStack output = StrangeData.makeStrangeCopy(left);
            event.setOutput(output);
            event.setCost(1L);
            // Only one Strangifier is taken per use, whatever the right stack size.
            event.setMaterialCost(1);
            return;
        }
    }


    /**
     * Achievement: fuse two Strangifiers.
     */
    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        // Only server-side players are handled, because the advancement trigger needs a
        // ServerPlayer.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        if (!left.is(ModItems.STRANGIFIER)) return;
        if (!right.is(ModItems.STRANGIFIER)) return;

        // This fires when an anvil result is taken with a Strangifier on both sides, which unlocks
        // the advancement.
        ModCriteriaTriggers.STRANGE_STRANGIFIER.get().trigger(player);
    }

    // ---------------------------------------------------------------------
    // Helpers: rename strange items in anvil
    // ---------------------------------------------------------------------
    private static void handleStrangeRename(AnvilUpdateEvent event, ItemStack left) {

        String renameText = event.getName();

        // A null name leaves the output unset, so the anvil falls back to its own behaviour.
        if (renameText == null) return;

        // The result is built on a copy, so the item in the left slot is not changed until the
        // result is taken.
        ItemStack result = left.copy();

        // A blank name resets the base name to the item's default description instead of storing
        // an empty custom name.
        if (renameText.isBlank()) {
            StrangeData.setBaseDisplayName(result, result.getItem().getDescription().copy());
        } else {
            StrangeData.setBaseDisplayName(result, Component.literal(renameText));
        }

        // Always show strange prefix and custom name
        StrangeData.refreshDisplayedName(result);

        event.setOutput(result);
        event.setCost(1);
        // Material cost 0 because a rename has no right-hand item to consume.
        event.setMaterialCost(0);
    }
}
