/*
 * Checks a RED Scout fighting a held, passive BLU Heavy at 10 blocks, plus a hired Scout that
 * picks up items. The loop runs up to 1200 ticks and stops early once the Heavy dies or the Scout
 * has both thrown Mad Milk and leapt. The hired Scout must collect a stack of 3 iron ingots
 * dropped one block away and store it in slot 0 of its storage.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity.ScoutSecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ScoutTest {
    /** Job 12: the Scout throws Mad Milk, shoots, leaps; a hired Scout stores items it walks over. */
    @Test
    void scoutMilksShootsLeapsAndPicksUp() {
        TestHost h = Mercs.night();
        AbstractScoutEntity scout = Mercs.spawn(h, "red_scout", 20, 0), hired = Mercs.spawn(h, "red_scout", -40, 0);
        MercEntity heavy = Mercs.held(h, Mercs.spawn(h, "blu_heavy", 30, 0));
        scout.setSecondaryWeapon(ScoutSecondaryWeapon.MAD_MILK);
        heavy.setAggroMode(MercEntity.AggroMode.PASSIVE);
        // 1000 health keeps the Heavy alive long enough for the Scout to reach its milk throw.
        heavy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D); // outlives the scout's fire until it milks
        heavy.setHealth(1000.0F);
        hired.setOwnerUUID(h.player.getUUID());
        // The item spawns one block to the side of the hired Scout.
        ItemEntity item = new ItemEntity(h.level, hired.getX() + 1, 64, hired.getZ(), new ItemStack(Items.IRON_INGOT, 3));
        h.level.addFreshEntity(item);
        boolean milked = false, leapt = false, hurt = false; // a hurt Heavy may eat back to full health
        for (int t = 0; t < 1200 && heavy.isAlive() && !(milked && leapt); t++) {
            h.ticks(1);
            milked |= heavy.hasEffect(ModEffects.MAD_MILK);
            // A leap is recognised by its cooldown being active.
            leapt |= scout.isLeapOnCooldown();
            // Damage is latched on the tick it happens, because the Heavy may heal back to full
            // later.
            hurt |= heavy.getHealth() < heavy.getMaxHealth();
        }
        assertTrue(milked && leapt, "milked " + milked + ", leapt " + leapt);
        assertTrue(hurt, "heavy hurt");
        assertFalse(item.isAlive(), "item picked up");
        ItemStack stored = hired.getScoutStorage().getItem(0);
        // The whole stack of 3 must land in the first storage slot.
        assertTrue(stored.is(Items.IRON_INGOT) && stored.getCount() == 3);
    }
}
