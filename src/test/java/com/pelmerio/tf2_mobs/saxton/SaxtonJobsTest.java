/*
 * Exercises the Saxton Hale content through a fresh TestHost per test and the static useOnTop and
 * all helpers. The transmitter refuses or calls an airplane depending on the sky above the target.
 * The airplane drops Saxton at a fixed tick, and he fights the player, takes capped hits and
 * credits his death to nearby players. The worn hat raises speed as health falls and slams on a
 * sneaking fall. The expected action-bar texts are raw translation keys.
 */
package com.pelmerio.tf2_mobs.saxton;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;


import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SaxtonJobsTest {
    /**
     * Returns the text of the newest action-bar message; throws if none has been sent yet.
     */
    private static String lastActionBar(TestHost h) {
        var bar = h.player.getActionBarMessages();
        return bar.get(bar.size() - 1).getString();
    }

    /** Job 50: under a roof the transmitter refuses on the action bar; under open sky it calls the airplane and is used up. */
    @Test
    void transmitterSummonsAirplaneUnderOpenSkyOnly() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        ItemStack transmitter = new ItemStack(ModItems.AUSTRALIUM_TRANSMITTER.get());
        // Stone 8 blocks above the ground block at x+5 roofs only that column, while the second
        // use at x-5 has open sky.
        h.level.setBlockAndUpdate(g.offset(5, 8, 0), Blocks.STONE.defaultBlockState());
        useOnTop(h.player, transmitter, g.offset(5, 0, 0));
        assertEquals("item.tf2_mobs.australium_transmitter.fail_no_sky", lastActionBar(h));
        // A refused use leaves the stack at its count of 1.
        assertEquals(1, transmitter.getCount());
        assertTrue(all(h, SaxtonAirplaneEntity.class).isEmpty());

        useOnTop(h.player, transmitter, g.offset(-5, 0, 0));
        assertEquals("item.tf2_mobs.australium_transmitter.success", lastActionBar(h));
        assertEquals(0, transmitter.getCount());
        SaxtonAirplaneEntity plane = all(h, SaxtonAirplaneEntity.class).get(0);
        // The plane spawns over the centre of the used column: block x -5 (with the player's block
        // at x 0) gives -4.5, at a fixed height of 210.
        assertEquals(-4.5, plane.getX(), 1e-6);
        assertEquals(210, plane.getY(), 1e-6);
    }

    /** Job 51: the airplane drops Saxton at tick 160; he lands and hits the player; a hit on him is capped; his death counts for players near. */
    @Test
    void airplaneDropsSaxtonWhoFightsAndWhoseDeathIsCounted() {
        TestHost h = new TestHost();
        useOnTop(h.player, new ItemStack(ModItems.AUSTRALIUM_TRANSMITTER.get()), h.player.blockPosition().below().offset(5, 0, 0));
        // 159 ticks with no Saxton, then one more tick with him present, pins the drop to exactly
        // tick 160 after the use.
        h.ticks(159);
        assertTrue(all(h, SaxtonHaleEntity.class).isEmpty());
        h.ticks(1);
        SaxtonHaleEntity saxton = all(h, SaxtonHaleEntity.class).get(0);
        // Saxton appears at 208, two blocks below the plane's 210.
        assertEquals(208, saxton.getY(), 1e-6);

        // Steps one tick at a time, for at most 400 ticks, until the player has lost health and is
        // Saxton's target; the bound stops a failing run from looping forever.
        for (int t = 0; t < 400 && (h.player.getHealth() == 20 || saxton.getTarget() != h.player); t++) h.ticks(1);
        assertTrue(h.player.getHealth() < 20);
        assertSame(h.player, saxton.getTarget());
        h.player.setHealth(20);
        // Waits up to 200 ticks for the intro to end, so the capped hit below lands after it.
        for (int t = 0; t < 200 && saxton.isIntroActive(); t++) h.ticks(1);
        // 1000 damage is far above any cap; at full health the loss must be positive and at most
        // 10% of max health.
        saxton.hurt(h.level.damageSources().playerAttack(h.player), 1000);
        float lost = saxton.getMaxHealth() - saxton.getHealth();
        assertTrue(lost > 0 && lost <= saxton.getMaxHealth() * 0.1f, "lost " + lost);

        // This source at Float.MAX_VALUE must kill him outright even though ordinary hits are
        // capped.
        saxton.hurt(h.level.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(saxton.isDeadOrDying());
        assertTrue(TestHost.advancementDone(h.player, "saxton_nearby_death"));
    }

    /** Job 52: the worn hat speeds its wearer as health falls; a sneaking fall of 10+ blocks takes no damage and hurts mobs around. */
    @Test
    void saxtonHatSpeedsWearerAndSlamsOnSneakingFall() {
        TestHost h = new TestHost();
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SAXTON_HAT.get()));
        // Using the hat from the main hand moves it into the head slot.
        h.player.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(h.level, h.player, InteractionHand.MAIN_HAND);
        assertTrue(h.player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.SAXTON_HAT.get()));
        double base = h.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // At 11 of 20 health the speed must be +20%, two of the +10% steps that stop at four.
        h.player.setHealth(11);
        // One tick lets the speed change take effect before it is read.
        h.ticks(1);
        assertEquals(base * 1.2, h.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        useOnTop(h.player, new ItemStack(ModItems.RED_HEAVY_SPAWN_EGG.get()), h.player.blockPosition().below().offset(3, 0, 0));
        AbstractHeavyEntity heavy = all(h, AbstractHeavyEntity.class).get(0);
        heavy.setNoAi(true); // stays within the slam's radius rather than wandering off
        float heavyHp = heavy.getHealth();
        h.player.setShiftKeyDown(true);
        // Lifts the player 15 blocks, above the 10-block slam threshold, while sneaking.
        h.player.moveTo(h.player.getX(), h.player.getY() + 15, h.player.getZ());
        // Lets the player fall one tick at a time for up to 40 ticks until it is back on the
        // ground top at y 64.
        for (int t = 0; t < 40 && h.player.getY() > 64; t++) h.ticks(1);
        assertEquals(64, h.player.getY(), 1e-6);
        // Health is still 11, so the slam fall dealt no damage to the wearer.
        assertEquals(11, h.player.getHealth());
        // The heavy 3 blocks away must have lost health to the slam.
        assertTrue(heavy.getHealth() < heavyHp);
    }
}
