/*
 * Tests the Strangifier and the kill-rank names it adds. An anvil combining an item with a
 * Strangifier yields a strange copy named "Strange <item>". Each kill by the player holding the
 * copy raises its count, and the rank prefix in the name changes at set kill counts. killWith
 * spawns a living bread 3 blocks along +x, kills it with a 100-damage player hit, and returns the
 * weapon's name afterwards.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;


import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.strangifier.StrangeData;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class StrangifierTest {
    /**
     * Slot 0 is the left input, slot 1 the right and slot 2 the result. Quick-moving slot 2 takes
     * the result into the player's inventory.
     */
    private static AnvilMenu anvil(TestHost h, ItemStack left, Item right) {
        AnvilMenu anvil = new AnvilMenu(1, h.player.getInventory());
        anvil.getSlot(0).set(left);
        anvil.getSlot(1).set(new ItemStack(right));
        return anvil;
    }

    private static String killWith(TestHost h, ItemStack weapon) {
        h.player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        LivingBreadEntity bread = ModEntities.LIVING_BREAD.get().create(h.level);
        bread.moveTo(h.player.getX() + 3, h.player.getY(), h.player.getZ());
        h.level.addFreshEntity(bread);
        bread.hurt(h.player.damageSources().playerAttack(h.player), 100.0F);
        return weapon.getHoverName().getString();
    }

    @Test
    void anvilStrangifiesAWeaponWhoseKillsShowInItsNameAndTwoStrangifiersFireTheAdvancement() {
        TestHost h = new TestHost();
        // Gives the player enough levels to pay the anvil cost, since without them the result
        // cannot be taken.
        h.player.experienceLevel = 5;
        AnvilMenu anvil = anvil(h, new ItemStack(ModItems.EYELANDER.get()), ModItems.STRANGIFIER.get());
        ItemStack strange = anvil.quickMoveStack(h.player, 2);
        String base = ModItems.EYELANDER.get().getDescription().getString();
        assertEquals("Strange " + base, strange.getHoverName().getString());

        for (int i = 0; i < 9; i++) killWith(h, strange);
        // Nine kills keep the base rank, and the tenth turns the prefix into "Unremarkable".
        assertEquals("Unremarkable " + base, killWith(h, strange));
        assertEquals(10, StrangeData.getKills(strange));

        anvil = anvil(h, new ItemStack(ModItems.STRANGIFIER.get()), ModItems.STRANGIFIER.get());
        // A Strangifier strangified with another Strangifier is itself strange, and doing this
        // fires the strange_strangifier advancement.
        assertTrue(StrangeData.isStrange(anvil.quickMoveStack(h.player, 2)));
        assertTrue(TestHost.advancementDone(h.player, "strange_strangifier"));
    }

    @Test
    void ranksClimbAtTheirKillCountsAndARenameKeepsTheRank() {
        TestHost h = new TestHost();
        // makeStrangeCopy also works on a non-weapon such as the sandvich, and kills still count
        // on it.
        ItemStack strange = StrangeData.makeStrangeCopy(new ItemStack(ModItems.SANDVICH.get()));
        String base = ModItems.SANDVICH.get().getDescription().getString();
        StrangeData.setKills(strange, 998);
        assertEquals("Totally Ordinary " + base, killWith(h, strange));
        // Starting from 998: the kill making 999 gives "Totally Ordinary", and the one making 1000
        // gives "Face-Melting".
        assertEquals("Face-Melting " + base, killWith(h, strange));
        StrangeData.setKills(strange, 8499);
        // From 8499, the kill making 8500 reaches "Hale's Own".
        assertEquals("Hale's Own " + base, killWith(h, strange));

        AnvilMenu anvil = new AnvilMenu(1, h.player.getInventory());
        anvil.getSlot(0).set(strange);
        anvil.setItemName("Lunch");
        // A rename in the anvil replaces only the base name and keeps the rank prefix.
        assertEquals("Hale's Own Lunch", anvil.getSlot(2).getItem().getHoverName().getString());
    }
}
