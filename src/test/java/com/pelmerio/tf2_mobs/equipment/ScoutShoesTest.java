/*
 * Tests the Scout shoes in the boots slot and in a Curios feet slot. Worn shoes multiply movement
 * speed by 1.1 once a few ticks pass, and the client-to-server double-jump payload sets the
 * player's upward velocity. The first test also checks that a second payload after a tick does not
 * repeat the boost, so the extra jump is granted once.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesDoubleJumpC2SPacket;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class ScoutShoesTest {
    @Test
    void wornShoesGiveSpeedAndTheDoubleJumpPayloadGivesOneMidAirJump() {
        TestHost h = new TestHost();
        double speed = h.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        h.player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SCOUT_SHOES.get()));
        // Raises the player to y 70 so the jump payload arrives mid-air, as the test name
        // describes.
        h.player.moveTo(h.player.getX(), 70, h.player.getZ());
        // A few ticks let the equipment change apply its speed modifier.
        h.ticks(4);
        assertEquals(speed * 1.1, h.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9);

        PacketDistributor.sendToServer(new ScoutShoesDoubleJumpC2SPacket(0.0F, 0.0F));
        // The first payload sets vertical velocity to exactly 0.45.
        assertEquals(0.45, h.player.getDeltaMovement().y, 1.0E-9);
        h.server.tick();
        PacketDistributor.sendToServer(new ScoutShoesDoubleJumpC2SPacket(0.0F, 0.0F));
        // After one tick the velocity has dropped below 0.45, and the second payload did not
        // restore it.
        assertTrue(h.player.getDeltaMovement().y < 0.45);
    }

    @Test
    void shoesInACuriosSlotWorkLikeWornOnes() {
        TestHost h = new TestHost();
        double speed = h.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Equipping into the "feet" curio slot must succeed before the speed check means anything.
        assertTrue(CuriosApi.getCuriosInventory(h.player).get().equip("feet", new ItemStack(ModItems.SCOUT_SHOES.get())));
        h.server.tick();
        assertEquals(speed * 1.1, h.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9);
    }
}
