/*
 * Runs three demomen at night against passive 500-health BLU heavies and checks their main
 * attacks. One demoman, far from any enemy, lays stickies. One on HOLD hits a dummy with pipes,
 * and one with the Chargin' Targe in its offhand starts a charge. After the stickies arm, an enemy
 * is placed on the sticky the first demoman faces, and the test waits for every sticky to go off
 * and hurt it. The test also checks that a laid sticky saves.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeEvents;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity.DemoPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DemomanTest {
    /** Job 15: stickies laid out of combat go off under an enemy, pipes hit it; a knight charges with the targe. */
    @Test
    void demomanStickiesPipesAndKnightCharge() {
        TestHost h = Mercs.night();
        // The piper and the knight start at x -100 and the dummy at x -85, 15 blocks away. The
        // sticky demoman starts at x 20, far from both.
        AbstractDemomanEntity demo = Mercs.spawn(h, "red_demoman", 20, 0), piper = Mercs.spawn(h, "red_demoman", -100, 6),
                knight = Mercs.spawn(h, "red_demoman", -100, 0);
        for (AbstractDemomanEntity d : new AbstractDemomanEntity[] {demo, piper}) {
            d.setPrimaryWeapon(DemoPrimaryWeapon.STOCK);
            d.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            d.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        piper.setOrderMode(MercEntity.OrderMode.HOLD); // shoots from range instead of closing in
        piper.setYHeadRot(-90); // both face the dummy (+X)
        knight.setYHeadRot(-90);
        knight.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.CHARGIN_TARGE.get()));
        MercEntity dummy = Mercs.held(h, Mercs.spawn(h, "blu_heavy", -85, 0));
        dummy.setAggroMode(MercEntity.AggroMode.PASSIVE);
        dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        dummy.setHealth(500);
        List<StickyBombEntity> stickies = List.of();
        boolean charged = false, piped = false;
        // The flags are OR-ed across all 200 ticks, so a charge or pipe hit seen on any tick
        // counts. The sticky list is re-read every tick, and only the last list is kept.
        for (int t = 0; t < 200; t++) {
            h.ticks(1);
            charged |= CharginTargeEvents.isCharging(knight);
            piped |= dummy.getLastDamageSource() != null && dummy.getLastDamageSource().getDirectEntity() instanceof PipeBombEntity;
            stickies = h.level.getEntitiesOfClass(StickyBombEntity.class, demo.getBoundingBox().inflate(20), s -> s.getOwner() == demo);
        }
        assertTrue(stickies.size() >= 2 && charged && piped);
        h.ticks(20); // the stickies arm
        Vec3 eye = demo.getEyePosition(), look = demo.getViewVector(1); // the enemy steps on the sticky the demoman is facing
        // This picks the sticky whose direction from the demoman's eye has the largest dot product
        // with its look vector, which is the one most nearly straight ahead.
        StickyBombEntity sticky = stickies.stream().max(Comparator.comparingDouble(s -> s.position().subtract(eye).normalize().dot(look))).get();
        assertTrue(sticky.save(new CompoundTag()), "a laid sticky is saved with its chunk");
        MercEntity enemy = Mercs.held(h, Mercs.spawn(h, "blu_heavy", sticky.getX(), sticky.getZ()));
        enemy.moveTo(sticky.getX(), sticky.getY(), sticky.getZ());
        enemy.setAggroMode(MercEntity.AggroMode.PASSIVE);
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        enemy.setHealth(500);
        // Ticks until every sticky is removed or 200 ticks pass, then requires all of them gone
        // and the enemy below 500 health.
        for (int t = 0; t < 200 && !stickies.stream().allMatch(s -> s.isRemoved()); t++) h.ticks(1);
        assertTrue(stickies.stream().allMatch(s -> s.isRemoved()) && enemy.getHealth() < 500);
    }
}
