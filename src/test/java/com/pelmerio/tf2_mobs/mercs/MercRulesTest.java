/*
 * Tests the base rules the merc behaviours use: target choice under aggro modes, damage falloff
 * over distance, reloading from reserve, and crit resolution. Each test builds its own night
 * world. The dummy helper makes held, passive targets with 1000 health, so they keep their spot,
 * never fight back and survive being shot.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.MercCritResolver;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity.ScoutPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot;

import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The rules the merc jobs rest on: whom a merc picks, how damage falls off, how it reloads, when it crits. */
class MercRulesTest {
    /**
     * Returns a held, passive merc with max health and health both at 1000.
     */
    private static MercEntity dummy(TestHost h, String id, double x, double z) {
        MercEntity m = Mercs.held(h, Mercs.spawn(h, id, x, z));
        m.setAggroMode(MercEntity.AggroMode.PASSIVE);
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        m.setHealth(1000);
        return m;
    }

    @Test
    void targetChoiceSkipsAlliesAndHonoursAggroModes() {
        TestHost h = Mercs.night();
        // The neutral soldier at x 20 and the passive one at (20, 40) each face their own group of
        // targets, 40 blocks apart along z.
        MercEntity neutral = Mercs.spawn(h, "red_soldier", 20, 0), passive = Mercs.spawn(h, "red_soldier", 20, 40);
        // The ally at x 23 stands between the neutral soldier and the enemy at x 30.
        MercEntity ally = dummy(h, "red_heavy", 23, 0), enemy = dummy(h, "blu_heavy", 30, 0), other = dummy(h, "blu_heavy", 28, 40);
        passive.setAggroMode(MercEntity.AggroMode.PASSIVE);
        for (MercEntity m : new MercEntity[] {neutral, passive}) m.setYHeadRot(-90); // facing +X
        // 40 ticks give both soldiers time to pick a target.
        h.ticks(40);
        assertSame(enemy, neutral.getTarget()); // the nearer ally is skipped
        assertNull(passive.getTarget());
        // The forced target is added before setTarget, so the passive mode does not drop the
        // attack order.
        passive.addForcedTarget(other); // an attack order (as the tablet gives it) holds under passive
        passive.setTarget(other);
        h.ticks(60);
        assertSame(other, passive.getTarget());
        // Lost health proves the passive soldier actually fired on its forced target.
        assertTrue(other.getHealth() < 1000);
        neutral.discard(); // their fights end here, so no call for help reaches the bystander
        passive.discard();
        MercEntity bystander = Mercs.spawn(h, "red_soldier", -20, 0);
        bystander.setYHeadRot(90); // facing -X, the survival player in front
        h.player.moveTo(-24, 64, 0.5);
        h.ticks(40);
        assertNull(bystander.getTarget()); // a teamless player is no enemy...
        // A player attack of 1 damage is enough to make the player an enemy.
        bystander.hurt(h.level.damageSources().playerAttack(h.player), 1);
        boolean retaliated = false;
        // Each pass checks the target before ticking, for 40 checks in all.
        for (int t = 0; t < 40; t++, h.ticks(1)) retaliated |= bystander.getTarget() == h.player;
        assertTrue(retaliated); // ...until it attacks
    }

    @Test
    void damageFallsOffAlongThePiecewiseCurve() {
        TestHost h = Mercs.night();
        AbstractScoutEntity scout = Mercs.spawn(h, "red_scout", 20, 0);
        scout.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        MercEntity near = dummy(h, "blu_heavy", 23, 0), mid = dummy(h, "blu_heavy", 30, 0), far = dummy(h, "blu_heavy", 44, 0);
        // Each hit is dealt directly with no crit, so no ticks or projectiles are involved.
        // Measured from the scout at x 20, the distances are 3, 10 and 24 blocks.
        double dNear = hit(scout, near), dMid = hit(scout, mid), dFar = hit(scout, far);
        // Dividing by the far hit cancels the base damage: 1.8 / 0.5 = 3.6.
        assertEquals(1.8 / 0.5, dNear / dFar, 1e-4); // scattergun: x1.8 up close, x0.5 beyond 18 blocks
        // At 10 blocks the multiplier is 1.4, so the ratio is 1.4 / 0.5 = 2.8.
        assertEquals(1.4 / 0.5, dMid / dFar, 1e-4); // linear between the breakpoints (10 blocks: halfway 1.8 -> 1.0)
    }

    private static double hit(MercEntity shooter, MercEntity target) {
        // Deals one primary-slot hit from the shooter's eyes to the target's eyes and returns the
        // damage dealt.
        return shooter.dealMercDamageOnce(target, WeaponSlot.PRIMARY, shooter.getEyePosition(), target.getEyePosition(), Tf2CritType.NONE);
    }

    @Test
    void reloadMovesReserveIntoClipOnlyWhenThereIsReserve() {
        TestHost h = Mercs.night();
        // Both scouts start with an empty clip and differ only in their reserve.
        AbstractScoutEntity stocked = Mercs.spawn(h, "red_scout", 20, 0), dry = Mercs.spawn(h, "red_scout", 20, 20);
        for (AbstractScoutEntity s : new AbstractScoutEntity[] {stocked, dry}) {
            s.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
            s.setClipAmmo(WeaponSlot.PRIMARY, 0);
        }
        // A clip of 6 taken from a reserve of 10 leaves 4.
        stocked.setReserveAmmo(WeaponSlot.PRIMARY, 10);
        dry.setReserveAmmo(WeaponSlot.PRIMARY, 0);
        boolean dryReloaded = false;
        for (int t = 0; t < 200; t++) {
            h.ticks(1);
            // The dry scout must never enter the reloading state during the 200 ticks.
            dryReloaded |= dry.isReloading();
        }
        assertEquals(6, stocked.getClipAmmo(WeaponSlot.PRIMARY)); // a full clip, shell by shell
        assertEquals(4, stocked.getReserveAmmo(WeaponSlot.PRIMARY));
        assertFalse(dryReloaded);
        assertEquals(0, dry.getClipAmmo(WeaponSlot.PRIMARY));
    }

    @Test
    void noRandomCritsWhenConfiguredOffAndSoakedIsSettledOnImpactForProjectiles() {
        TestHost h = Mercs.night();
        AbstractScoutEntity scout = Mercs.spawn(h, "red_scout", 20, 0);
        AbstractSoldierEntity soldier = Mercs.spawn(h, "red_soldier", 20, 4);
        scout.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        soldier.setPrimaryWeapon(AbstractSoldierEntity.SoldierPrimaryWeapon.ROCKET_LAUNCHER);
        MercEntity target = dummy(h, "blu_heavy", 30, 0);
        // A fixed seed makes the 300 rolls the same on every run.
        RandomSource rng = RandomSource.create(14);
        var randomCrits = ModCommonConfig.COMMON.general.allowRandomCrits;
        // The config value is saved and then restored in finally, so other tests see it unchanged.
        boolean was = randomCrits.get();
        try {
            randomCrits.set(false);
            // With random crits off, all 300 rolls must resolve to NONE.
            for (int i = 0; i < 300; i++) assertEquals(Tf2CritType.NONE, MercCritResolver.resolveAttack(scout, WeaponSlot.PRIMARY, target, rng));
            // The target is soaked for 100 ticks.
            target.addEffect(new MobEffectInstance(ModEffects.SOAKED, 100));
            assertEquals(Tf2CritType.MINI_CRIT, MercCritResolver.resolveAttack(scout, WeaponSlot.PRIMARY, target, rng)); // hitscan: at once
            // The rocket launcher still resolves NONE at fire time, because the soaked mini-crit
            // for rockets is settled when they land.
            assertEquals(Tf2CritType.NONE, MercCritResolver.resolveAttack(soldier, WeaponSlot.PRIMARY, target, rng)); // rocket: when it lands
        } finally {
            randomCrits.set(was);
        }
    }
}
