package com.pelmerio.tf2_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The handlers ported from the Forge 1.20 sources (issue 11), run as the host runs them. */
class PortedHandlersTest {
    /** Job 68: a water bottle brewed with Suspicious Bread becomes an Awkward potion; a splash water bottle does not brew. */
    @Test
    void suspiciousBreadBrewsWaterIntoAwkward() {
        PotionBrewing brewing = new TestHost().server.potionBrewing();
        ItemStack bread = new ItemStack(ModItems.SUSPICIOUS_BREAD.get());
        // mix takes the ingredient first and the bottle second. hasMix below takes them the other
        // way round.
        ItemStack out = brewing.mix(bread, water(Items.POTION));
        assertTrue(out.is(Items.POTION) && out.get(DataComponents.POTION_CONTENTS).is(Potions.AWKWARD));
        // The splash bottle also holds water, so this checks that the recipe is bound to the plain
        // potion item and not just to its contents.
        assertFalse(brewing.hasMix(water(Items.SPLASH_POTION), bread));
    }

    /** Job 22: a merc's armour wears by a quarter of the hit, as a player's does. */
    @Test
    void mercArmourWearsLikePlayers() {
        TestHost h = new TestHost();
        MercEntity merc = (MercEntity) ModEntities.RED_SCOUT.get().spawn(h.level, h.player.blockPosition().offset(3, 0, 0), MobSpawnType.SPAWN_EGG);
        merc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        merc.hurt(h.player.damageSources().playerAttack(h.player), 8.0F);
        // An 8-damage hit divided by 4 wears the chestplate by 2, as it would a player's.
        assertEquals(2, merc.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
    }

    /** Job 71 (CLIENT): while the GUI draws, an overhealed local player shows its overheal as absorption; afterwards it is restored. */
    @Test
    void overhealHudShowsOverhealAsAbsorptionWhileGuiDraws() {
        TestHost h = new TestHost();
        Minecraft mc = Minecraft.getInstance();
        // The client level wraps the server level, and the local player takes the server player's
        // UUID, so one process plays both sides.
        mc.level = new ClientLevel(h.level);
        LocalPlayer player = mc.player = new LocalPlayer(mc.level, new GameProfile(h.player.getUUID(), "Player"));
        try {
            // Sets overheal to 6 while absorption starts at 0. The Pre event should show the 6 as
            // absorption.
            OverhealCapability.get(player).set(6.0F);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(null, DeltaTracker.ZERO));
            assertEquals(6.0F, player.getAbsorptionAmount());
            // After Post, absorption goes back to what it was before Pre, which is 0 here.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(null, DeltaTracker.ZERO));
            assertEquals(0.0F, player.getAbsorptionAmount());
        } finally {
            mc.player = null;
            mc.level = null;
        }
    }

    /**
     * Builds a bottle of the given kind that holds plain water.
     */
    private static ItemStack water(Item bottle) {
        ItemStack s = new ItemStack(bottle);
        s.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        return s;
    }
}
