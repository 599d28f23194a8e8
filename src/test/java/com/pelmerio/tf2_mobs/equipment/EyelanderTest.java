/*
 * Tests the Eyelander's head counter. A kill by the player holding it adds heads to the sword
 * stack, heads raise or lower max health and movement speed, and heads decay over time after the
 * last kill. killMercWithEyelander spawns a BLU heavy 3 blocks along +x and hits it with
 * player-attack damage far above any health, so the kill is credited to the player with the sword
 * in hand.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.EyelanderItem;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class EyelanderTest {
    /**
     * Ticks once before equipping, then returns the sword stack so head counts can be read from
     * it.
     */
    private static ItemStack killMercWithEyelander(TestHost h) {
        h.server.tick();
        ItemStack sword = new ItemStack(ModItems.EYELANDER.get());
        h.player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        LivingEntity merc = (LivingEntity) ModEntities.BLU_HEAVY.get().spawn(h.level, h.player.blockPosition().offset(3, 0, 0), MobSpawnType.SPAWN_EGG);
        merc.hurt(h.player.damageSources().playerAttack(h.player), 10000.0F);
        return sword;
    }

    @Test
    void killingAMercAddsFourHeadsThatRaiseMaxHealthAndSpeed() {
        TestHost h = new TestHost();
        double speed = h.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        ItemStack sword = killMercWithEyelander(h);
        h.server.tick();
        assertEquals(4, EyelanderItem.getHeadCount(sword));
        assertEquals(20.0F, h.player.getMaxHealth());
        // One merc kill gives 4 heads. At 4 heads max health stays 20 and speed is multiplied by
        // 1.08.
        assertEquals(speed * 1.08, h.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9);
    }

    @Test
    void headsDecayOneEveryTenSecondsFromThirtySecondsAfterTheLastKillAndFewHeadsCostHealth() {
        TestHost h = new TestHost();
        ItemStack sword = killMercWithEyelander(h);
        h.ticks(599);
        // At 20 ticks per second, 599 ticks is just short of 30 seconds, so all 4 heads remain.
        assertEquals(4, EyelanderItem.getHeadCount(sword));
        h.ticks(1);
        // On tick 600, exactly 30 seconds after the kill, one head decays.
        assertEquals(3, EyelanderItem.getHeadCount(sword));
        assertEquals(16.0F, h.player.getMaxHealth());
        // At 3 heads max health drops to 16 and current health is cut down with it.
        assertEquals(16.0F, h.player.getHealth());
        h.ticks(200);
        // The next head goes 200 ticks (10 seconds) later.
        assertEquals(2, EyelanderItem.getHeadCount(sword));
    }
}
