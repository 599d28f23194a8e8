/*
 * Covers thrown and eaten consumables and catching the living bread in a bucket. rightClickWith
 * puts a fresh stack in the main hand, uses it, and returns that same stack so tests can watch its
 * damage or count change. The bread helper spawns a target dz blocks along +z. Throw tests set the
 * player's pitch with setXRot before throwing, and the checks run after a few server ticks of
 * flight.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ConsumablesTest {
    /**
     * Returns the very stack handed to the player, so a shrink or a damage change caused by the
     * use shows on it.
     */
    private static ItemStack rightClickWith(TestHost h, Item item) {
        ItemStack stack = new ItemStack(item);
        h.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        h.player.gameMode.useItem(h.player, h.level, stack, InteractionHand.MAIN_HAND);
        return stack;
    }

    private static LivingBreadEntity bread(TestHost h, double dz) {
        LivingBreadEntity bread = ModEntities.LIVING_BREAD.get().create(h.level);
        bread.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() + dz);
        h.level.addFreshEntity(bread);
        return bread;
    }

    @Test
    void thrownSandvichHealsAWoundedPlayerItTouchesAndCostsOneUse() {
        TestHost h = new TestHost();
        ServerPlayer friend = Bootstrap.joinPlayer(h.server, "Friend");
        // The friend stands 1.5 blocks ahead at 6 health, so a sandvich thrown from the default
        // facing touches them.
        friend.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() + 1.5);
        friend.setHealth(6.0F);

        ItemStack sandvich = rightClickWith(h, ModItems.SANDVICH.get());
        h.ticks(5);

        assertEquals(1, sandvich.getDamageValue());
        // One throw costs one use (damage 1) and heals 10, from 6 to 16.
        assertEquals(16.0F, friend.getHealth());
        // After touching the friend the thrown sandvich entity is gone from a 20-block box around
        // the thrower.
        assertTrue(h.level.getEntitiesOfClass(SandvichEntity.class, new AABB(h.player.blockPosition()).inflate(20)).isEmpty());
    }

    @Test
    void throwerTakesHisSandvichBackAsOneRepairOnlyAfterTheDelay() {
        TestHost h = new TestHost();
        // A pitch of 90 aims straight down, so the sandvich lands at the thrower's feet.
        h.player.setXRot(90.0F);
        ItemStack sandvich = rightClickWith(h, ModItems.SANDVICH.get());
        h.ticks(20);
        assertEquals(1, sandvich.getDamageValue());
        h.ticks(30);
        // The sandvich is still damaged at tick 20 and repaired by tick 50. The thrower's pickup
        // counts only after a delay between those two points.
        assertEquals(0, sandvich.getDamageValue());
    }

    @Test
    void jarateSoaksAndMadMilkMilksTheMobTheyHitAndHittingAMilkedMobHeals() {
        TestHost h = new TestHost();
        LivingBreadEntity bread = bread(h, 5);
        // A pitch of 10 aims slightly down at the bread 5 blocks ahead.
        h.player.setXRot(10.0F);
        ItemStack jarate = rightClickWith(h, ModItems.JARATE.get());
        // Both jars are thrown before any tick, so they fly together during the 10 ticks.
        rightClickWith(h, ModItems.MAD_MILK.get());
        h.ticks(10);

        // The jarate stack held a single jar, so throwing it leaves the stack empty.
        assertTrue(jarate.isEmpty());
        assertTrue(bread.hasEffect(ModEffects.SOAKED));
        assertTrue(bread.hasEffect(ModEffects.MAD_MILK));
        h.player.setHealth(10.0F);
        h.player.attack(bread);
        // Hitting a milked mob heals the attacker above the 10 health set just before.
        assertTrue(h.player.getHealth() > 10.0F);
    }

    @Test
    void jarSplashSparesTheThrowersTeammates() {
        TestHost h = new TestHost();
        LivingBreadEntity bread = bread(h, 5);
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        // Thrower and target share team RED.
        Tf2Teams.setTeam(bread, Tf2Team.RED);
        // The teammate is set burning so the test can check, along with the missing Soaked effect,
        // that its fire is out after the splash.
        bread.setRemainingFireTicks(100);
        h.player.setXRot(10.0F);
        rightClickWith(h, ModItems.JARATE.get());
        h.ticks(10);
        assertFalse(bread.hasEffect(ModEffects.SOAKED));
        assertFalse(bread.isOnFire());
    }

    @Test
    void healingCompoundAndJaratePillsAreConsumedForTheirEffects() {
        TestHost h = new TestHost();
        h.player.setHealth(15.0F);
        ItemStack compound = rightClickWith(h, ModItems.HEALING_COMPOUND.get());
        ItemStack pills = rightClickWith(h, ModItems.JARATE_PILLS.get());
        // One tick lets the consumed effects apply.
        h.server.tick();

        assertTrue(compound.isEmpty() && pills.isEmpty());
        assertTrue(h.player.hasEffect(ModEffects.HEALING_COMPOUND));
        assertTrue(h.player.hasEffect(ModEffects.ENLARGED_KIDNEYS));
        // Health has risen from 15 to 16 after that tick.
        assertEquals(16.0F, h.player.getHealth());
    }

    @Test
    void livingBreadIsCaughtInABucketAndReleasedWithItsName() {
        TestHost h = new TestHost();
        LivingBreadEntity bread = bread(h, 3);
        bread.setCustomName(Component.literal("Loafy"));
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        // Using an empty bucket on the bread removes the bread and swaps the hand item for the
        // living-bread bucket.
        bread.interact(h.player, InteractionHand.MAIN_HAND);

        ItemStack bucket = h.player.getMainHandItem();
        assertTrue(bucket.is(ModItems.LIVING_BREAD_BUCKET.get()));
        assertTrue(bread.isRemoved());

        // The target is the block under the player's feet, 5 blocks along +z.
        BlockPos ground = h.player.blockPosition().below().offset(0, 0, 5);
        // The click hits the top face, so the bread is released on the block above and the hand
        // returns to an empty bucket.
        h.player.gameMode.useItemOn(h.player, h.level, bucket, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        assertTrue(h.player.getMainHandItem().is(Items.BUCKET));
        LivingBreadEntity released = h.level.getEntitiesOfClass(LivingBreadEntity.class, new AABB(ground.above()).inflate(1)).get(0);
        // The released bread carries the custom name it had when it was caught.
        assertEquals("Loafy", released.getCustomName().getString());
    }
}
