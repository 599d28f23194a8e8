/*
 * Pins Saxton's damage rules and the refusal rules of the transmitter and hat, using the same
 * TestHost and Acts helpers. Each damage band is set by writing Saxton's health directly, hitting
 * him, and comparing the loss with the cap scaled by ARMOR. Ticks are run between hits so the
 * previous hit's immunity has ended. The fall helper gives each fall a fresh 20 health and returns
 * the damage taken, so a result of 0 marks a slam.
 */
package com.pelmerio.tf2_mobs.saxton;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class SaxtonRulesTest {
    /** Armor 6 / toughness 2 take 4.8% off any hit of 12 or more after the cap. */
    private static final float ARMOR = 0.952f;

    /** A hit is capped at 10/8/6/4% of max health by health band; far hits are halved first; the next ticks after a hit are immune. */
    @Test
    void damageCapByHealthBandFarHalvingAndPostHitImmunity() {
        TestHost h = new TestHost();
        // Creative keeps Saxton's attacks from harming the player while ticks run.
        h.player.setGameMode(GameType.CREATIVE);
        useOnTop(h.player, new ItemStack(ModItems.SAXTON_HALE_SPAWN_EGG.get()), h.player.blockPosition().below().offset(3, 0, 0));
        SaxtonHaleEntity s = all(h, SaxtonHaleEntity.class).get(0);
        DamageSource hit = h.level.damageSources().playerAttack(h.player);
        float max = s.getMaxHealth();
        // Each row is {health fraction set, cap fraction expected}: full health caps a hit at 10%
        // of max, 70% at 8%, 45% at 6% and 20% at 4%.
        float[][] bands = {{1.0f, 0.10f}, {0.7f, 0.08f}, {0.45f, 0.06f}, {0.2f, 0.04f}};
        for (float[] band : bands) {
            // 25 ticks between bands let the immunity from the previous band's hit run out.
            h.ticks(25);
            s.setHealth(max * band[0]);
            s.hurt(hit, 1000);
            // Expected loss for the 0.7 band: max * 0.08 * 0.952, taken from the max * 0.7 that
            // was set.
            assertEquals(max * band[1] * ARMOR, max * band[0] - s.getHealth(), 0.01, "band " + band[0]);
            h.ticks(1);
            float after = s.getHealth();
            // A 5000 genericKill one tick after a hit must change nothing while the post-hit
            // immunity lasts.
            s.hurt(h.level.damageSources().genericKill(), 5000);
            assertEquals(after, s.getHealth(), "immune right after a hit");
        }
        h.ticks(25);
        s.setHealth(max);
        // Moves the player 10 blocks along x so the hit counts as a far one.
        h.player.moveTo(s.getX() + 10, s.getY(), s.getZ());
        s.hurt(hit, 40);
        // 40 is halved to 20, which is under the full-health cap, then armor leaves 20 * 0.952 =
        // 19.04 lost.
        assertEquals(20 * ARMOR, max - s.getHealth(), 0.01);
    }

    /** The transmitter refuses while an airplane is on its way, and then while Saxton lives near, keeping the item. */
    @Test
    void transmitterRefusesWhileEventRunsOrSaxtonLives() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        // Two transmitters: the first use consumes one, and the refused tries must leave the
        // other.
        ItemStack transmitter = new ItemStack(ModItems.AUSTRALIUM_TRANSMITTER.get(), 2);
        useOnTop(h.player, transmitter, g);
        // 30 blocks away from the first target, the refusal comes from the airplane still being on
        // its way.
        useOnTop(h.player, transmitter, g.offset(30, 0, 0));
        assertEquals("item.tf2_mobs.australium_transmitter.fail_event_running", last(h));
        // Creative keeps the Saxton who drops at tick 160 from killing the player during the wait.
        h.player.setGameMode(GameType.CREATIVE);
        // 300 ticks pass the 160-tick drop, so Saxton is alive nearby for the next try.
        h.ticks(300);
        useOnTop(h.player, transmitter, g.offset(30, 0, 0));
        assertEquals("item.tf2_mobs.australium_transmitter.fail_saxton_exists", last(h));
        // 2 minus the one successful use leaves 1, so neither refusal consumed the item.
        assertEquals(1, transmitter.getCount());
    }

    /** The slam needs sneaking and a fall of 10 blocks, then waits out its cooldown; speed steps stop at +40%. */
    @Test
    void hatSlamNeedsSneakAndTenBlocksThenCooldownSpeedCapsAtFourSteps() {
        TestHost h = new TestHost();
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SAXTON_HAT.get()));
        h.player.getMainHandItem().getItem().use(h.level, h.player, InteractionHand.MAIN_HAND);
        double base = h.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The cases in order: a fall without sneaking, a sneaking fall under 10 blocks, a slam,
        // and a second slam still inside the cooldown.
        assertTrue(fall(h, 15, false) > 0, "no sneak");
        assertTrue(fall(h, 8, true) > 0, "short fall");
        assertEquals(0, fall(h, 15, true), "slam");
        assertTrue(fall(h, 15, true) > 0, "cooldown");
        h.player.setHealth(1);
        h.ticks(1);
        // At 1 health the bonus stops at +40%, four steps.
        assertEquals(base * 1.4, h.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
    }

    /**
     * Resets health to 20 and places the player blocks above the ground top at 64. It falls for up
     * to 60 ticks and returns the health lost.
     */
    private static float fall(TestHost h, int blocks, boolean sneak) {
        h.player.setHealth(20);
        h.player.setShiftKeyDown(sneak);
        h.player.moveTo(h.player.getX(), 64 + blocks, h.player.getZ());
        for (int t = 0; t < 60 && h.player.getY() > 64; t++) h.ticks(1);
        // Clears post-damage immunity so damage from the next fall is not absorbed.
        h.player.invulnerableTime = 0;
        return 20 - h.player.getHealth();
    }

    private static String last(TestHost h) {
        var bar = h.player.getActionBarMessages();
        return bar.get(bar.size() - 1).getString();
    }
}
