/*
 * Checks a Pyro fight and a hired Pyro's furnace boost in one world over 200 ticks. At x 20 a
 * stock-flamethrower Pyro faces a held BLU rocket Soldier at x 30, with a held, passive, burning
 * RED Heavy between them. Each tick the test records whether the Soldier is on fire and whether
 * any rocket within 30 blocks now belongs to the Pyro, which marks a reflect. A hired Pyro 4
 * blocks from a lit furnace must raise the furnace's output slot to at least 2.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity.PyroPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class PyroTest {
    /** Job 14: flames ignite the enemy, airblast reflects its rocket and puts out a burning ally; a hired Pyro speeds a furnace. */
    @Test
    void pyroBurnsAirblastsAndBoostsFurnace() {
        TestHost h = Mercs.night();
        AbstractPyroEntity pyro = Mercs.spawn(h, "red_pyro", 20, 0), hired = Mercs.spawn(h, "red_pyro", -40, 0);
        AbstractSoldierEntity soldier = Mercs.spawn(h, "blu_soldier", 30, 0);
        // The ally at (22, 1) stands inside the flame and airblast area between the two fighters.
        MercEntity ally = Mercs.held(h, Mercs.spawn(h, "red_heavy", 22, 1));
        pyro.setPrimaryWeapon(PyroPrimaryWeapon.STOCK);
        for (MercEntity m : new MercEntity[] {pyro, soldier}) { // both live through the whole exchange
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            m.setHealth(200);
        }
        hired.setPrimaryWeapon(PyroPrimaryWeapon.STOCK);
        soldier.setPrimaryWeapon(AbstractSoldierEntity.SoldierPrimaryWeapon.ROCKET_LAUNCHER);
        // Holding the soldier keeps it at x 30 so its rockets fly at the Pyro.
        soldier.setOrderMode(MercEntity.OrderMode.HOLD);
        ally.setAggroMode(MercEntity.AggroMode.PASSIVE);
        // Fire of 2000 ticks outlasts the 200-tick loop, so the ally is only out at the end if
        // something put it out.
        ally.setRemainingFireTicks(2000);
        // Only this Pyro gets an owner, and it stands 4 blocks from the furnace at x -36.
        hired.setOwnerUUID(h.player.getUUID());
        BlockPos pos = new BlockPos(-36, 64, 0);
        h.level.setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.LIT, true));
        AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) h.level.getBlockEntity(pos);
        // The input slot gets 8 items and the lit time is set to 2000, so the furnace runs for the
        // whole loop.
        furnace.setItem(0, new ItemStack(Items.IRON_INGOT, 8));
        furnace.setLitTime(2000);
        boolean ignited = false, reflected = false;
        for (int t = 0; t < 200; t++) {
            h.ticks(1);
            ignited |= soldier.isOnFire();
            // A reflected rocket counts once its owner has become the Pyro.
            reflected |= h.level.getEntitiesOfClass(SoldierRocketEntity.class, pyro.getBoundingBox().inflate(30)).stream().anyMatch(r -> r.getOwner() == pyro);
        }
        assertTrue(ignited && reflected);
        // The fire is only checked after the loop ends.
        assertFalse(ally.isOnFire());
        assertTrue(furnace.getItem(2).getCount() >= 2); // 200 ticks smelt one ingot unboosted
    }
}
