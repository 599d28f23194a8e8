package com.pelmerio.tf2_mobs.combat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.client.camera.MercDamageCameraState;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.MercCritResolver;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.overheal.IOverheal;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.overheal.OverhealHelper;
import com.pelmerio.tf2_mobs.common.overheal.OverhealSyncPacket;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class CombatJobsTest {
    /**
     * Permission level 4 lets the op-only /tf2 commands run as the player.
     */
    static void cmd(TestHost h, String line) {
        h.server.getCommands().performPrefixedCommand(new CommandSourceStack(h.server, h.level, h.player.position(), h.player, 4), line);
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> T spawn(TestHost h, EntityType<?> type, double dx) {
        T e = (T) type.create(h.level);
        e.moveTo(h.player.getX() + dx, h.player.getY(), h.player.getZ());
        h.level.addFreshEntity(e);
        return e;
    }

    /**
     * Ticks the client alone, apart from the server.
     */
    static void clientTicks(int n) {
        for (int i = 0; i < n; i++) Minecraft.getInstance().tick();
    }

    /** The last payload of the class sent to the player's client. */
    static <T> T lastPayload(TestHost h, Class<T> type) {
        // The reduce keeps the last match; null when no such payload was sent.
        return h.player.connection.sentPackets().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c && type.isInstance(c.payload()))
                .map(p -> type.cast(((ClientboundCustomPayloadPacket) p).payload())).reduce((a, b) -> b).orElse(null);
    }

    /** One hit of the merc's weapon in the slot, as its combat code lands it. */
    static double hit(MercEntity merc, LivingEntity target, WeaponSlot slot, Tf2CritType type) {
        // Both current positions are passed, so distance falloff uses the real gap between the
        // two.
        return merc.dealMercDamageOnce(target, slot, merc.position(), target.position(), type);
    }

    /** Job 69: merc hits scale by class, level and against players; a hired merc's hit credits its owner; a small hit shakes the camera. */
    @Test
    void mercHitsScaleCreditTheOwnerAndSmallHitsShakeTheCamera() {
        TestHost h = new TestHost();
        cmd(h, "tf2 team join red");
        MercEntity hired = spawn(h, ModEntities.RED_HEAVY.get(), 2);
        cmd(h, "tf2 hire @e[type=tf2_mobs:red_heavy,limit=1]");
        hired.setMercLevel(2);
        MercEntity enemy = spawn(h, ModEntities.BLU_HEAVY.get(), -3);
        MercEntity scout = spawn(h, ModEntities.BLU_SCOUT.get(), 4);
        // The config value is shared by every test, so the finally block puts the default back
        // even if an assert fails.
        var heavyMult = ModCommonConfig.COMMON.mobs.heavy.damageMultiplier;
        heavyMult.set(0.5);
        try {
            hit(enemy, h.player, WeaponSlot.MELEE, Tf2CritType.NONE);     // 8 x 0.5 class x 0.8 vs player
            assertEquals(20F - 3.2F, h.player.getHealth(), 1e-4);
            float before = scout.getHealth();
            hit(hired, scout, WeaponSlot.MELEE, Tf2CritType.NONE);        // 8 x 0.5 x 1.05^2 for level 2
            // 8 x 0.5 x 1.1025 = 4.41.
            assertEquals(before - 4.41F, scout.getHealth(), 1e-3);
            assertSame(h.player, scout.getKillCredit());
        } finally {
            heavyMult.set(heavyMult.getDefault());
        }
        // Eight client ticks let the earlier melee shake settle back to 1.0, so the next check
        // sees only the bullet.
        clientTicks(8);
        assertEquals(1.0F, MercDamageCameraState.multiplier());
        hit(enemy, h.player, WeaponSlot.PRIMARY, Tf2CritType.NONE);       // one minigun bullet
        assertEquals(0.2F, MercDamageCameraState.multiplier());
        clientTicks(8);
        assertEquals(1.0F, MercDamageCameraState.multiplier());
    }

    /** Job 70: a Soaked target takes and a Buff Banner attacker gives mini-crits, for players and mercs alike. */
    @Test
    void soakedTargetsAndBuffBannerAttackersMiniCrit() {
        TestHost h = new TestHost();
        MercEntity soldier = spawn(h, ModEntities.BLU_SOLDIER.get(), 3);
        soldier.addEffect(new MobEffectInstance(ModEffects.SOAKED, 200));
        float before = soldier.getHealth();
        h.player.attack(soldier);                                         // a 1-point punch
        // 1 x 1.35 = 1.35.
        assertEquals(before - 1.35F, soldier.getHealth(), 1e-4);

        MercEntity heavy = spawn(h, ModEntities.RED_HEAVY.get(), -3);
        heavy.addEffect(new MobEffectInstance(ModEffects.BUFF_BANNER, 200));
        MercEntity scout = spawn(h, ModEntities.BLU_SCOUT.get(), -5);
        Tf2CritType type = MercCritResolver.resolveAttack(heavy, WeaponSlot.MELEE, scout, RandomSource.create(0)); // no random crit
        assertEquals(Tf2CritType.MINI_CRIT, type);
        // 8 x 1.35 = 10.8 is the damage returned.
        assertEquals(8 * 1.35, hit(heavy, scout, WeaponSlot.MELEE, type), 1e-4);
    }

    /** Random crit chance grows with recent damage; crit x3 and mini-crit x1.35 skip distance falloff; a merc's own hit is not critted again; impact crits only rise. */
    @Test
    void critMultipliersFalloffAndNoDoubleCrit() {
        TestHost h = new TestHost();
        MercEntity heavy = spawn(h, ModEntities.RED_HEAVY.get(), 0);
        MercEntity far = spawn(h, ModEntities.BLU_HEAVY.get(), 30);
        // A soldier's rockets crit at random 2 % a shot, rising to 12 % after 80 damage dealt lately (this roll is 0.098).
        MercEntity soldier = spawn(h, ModEntities.RED_SOLDIER.get(), -2);
        // The same seed gives the same roll both times, so only the recorded damage changes the
        // outcome: 0.098 is over 2 % but under 12 %.
        assertEquals(Tf2CritType.NONE, MercCritResolver.resolveAttack(soldier, WeaponSlot.PRIMARY, far, RandomSource.create(4096)));
        soldier.recordDealtDamageForCrits(80F);
        assertEquals(Tf2CritType.CRIT, MercCritResolver.resolveAttack(soldier, WeaponSlot.PRIMARY, far, RandomSource.create(4096)));
        // At 30 blocks an uncritted bullet falls below its 0.6 base, while a crit gives 1.8 and a
        // mini-crit 0.81 with no falloff.
        assertTrue(hit(heavy, far, WeaponSlot.PRIMARY, Tf2CritType.NONE) < 0.6);
        assertEquals(0.6 * 3.0, hit(heavy, far, WeaponSlot.PRIMARY, Tf2CritType.CRIT), 1e-4);
        assertEquals(0.6 * 1.35, hit(heavy, far, WeaponSlot.PRIMARY, Tf2CritType.MINI_CRIT), 1e-4);

        far.addEffect(new MobEffectInstance(ModEffects.SOAKED, 200));
        float before = far.getHealth();
        // The hit keeps the type it was given: a plain 8 even though the target is Soaked.
        hit(heavy, far, WeaponSlot.MELEE, Tf2CritType.NONE);
        assertEquals(before - 8F, far.getHealth(), 1e-4);
        // A CRIT stays a CRIT instead of dropping to the Soaked mini-crit, while NONE rises to
        // MINI_CRIT.
        assertEquals(Tf2CritType.CRIT, Tf2Crits.resolveProjectileImpactCritType(heavy, heavy, far, Tf2CritType.CRIT, 5F, null, null));
        assertEquals(Tf2CritType.MINI_CRIT, Tf2Crits.resolveProjectileImpactCritType(heavy, heavy, far, Tf2CritType.NONE, 5F, null, null));
    }

    /** Job 71: a medic overheals its patient up to half its max health; overheal takes a hit before health, then decays. */
    @Test
    void medicOverhealAbsorbsDamageFirstThenDecays() {
        TestHost h = new TestHost();
        cmd(h, "tf2 team join red");
        MercEntity medic = spawn(h, ModEntities.RED_MEDIC.get(), 3);
        // 200 ticks let the nearby medic fill the overheal cap of 10, half of the 20 max health.
        h.ticks(200);
        IOverheal overheal = OverhealCapability.get(h.player);
        assertEquals(10F, overheal.get());
        // The medic is removed so no more healing mixes into the decay being measured.
        medic.discard();
        // The 4 damage comes out of overheal: 10 becomes 6, and health stays at 20.
        h.player.hurt(h.level.damageSources().generic(), 4F);
        assertEquals(20F, h.player.getHealth());
        assertEquals(6F, overheal.get(), 1e-4);
        assertEquals(new OverhealSyncPacket(h.player.getId(), 6F), lastPayload(h, OverhealSyncPacket.class));
        // 30 ticks of grace, then 6 points at 10/300 a tick take 180 ticks, plus 2 to spare.
        h.ticks(30 + 180 + 2);
        assertEquals(0F, overheal.get());
        assertEquals(20F, h.player.getHealth());
    }

    /** Decay waits the grace time after the last gain, drains the cap over 300 ticks, and halts under Healing Compound. */
    @Test
    void overhealDecayGraceRateAndHealingCompoundHold() {
        TestHost h = new TestHost();
        IOverheal overheal = OverhealCapability.get(h.player);
        // The 30 asked for is capped at 10.
        OverhealHelper.addAndSync(h.player, 30F);
        assertEquals(10F, overheal.get());
        h.ticks(29);
        assertEquals(10F, overheal.get());
        // After 29 grace ticks, 30 decay ticks at 1/30 a tick take off 1.
        h.ticks(30);
        assertEquals(9F, overheal.get(), 1e-3);
        h.player.addEffect(new MobEffectInstance(ModEffects.HEALING_COMPOUND, 999));
        h.ticks(150);
        assertEquals(9F, overheal.get(), 1e-3);
    }

    /** Job 72: a medic's uber covers it and its patient; players are told when it starts and ends. */
    @Test
    void medicUberReachesPatientAndClients() {
        TestHost h = new TestHost();
        cmd(h, "tf2 team join red");
        AbstractMedicEntity medic = spawn(h, ModEntities.RED_MEDIC.get(), 3);
        // 40 ticks give the medic time to take the player as its patient before the uber starts.
        h.ticks(40);
        medic.setUberChargeTicks(AbstractMedicEntity.UBER_TICKS_FULL);
        medic.activateUber();
        h.ticks(2);
        assertTrue(h.player.hasEffect(ModEffects.UBER));
        assertTrue(medic.isUberActiveClient());
        List<?> sent = h.player.connection.sentPackets();
        assertTrue(sent.stream().anyMatch(p -> p instanceof ClientboundUpdateMobEffectPacket u && u.getEntityId() == medic.getId()));
        // 200 ticks outlast the uber.
        h.ticks(200);
        assertFalse(h.player.hasEffect(ModEffects.UBER));
        assertFalse(medic.isUberActiveClient());
        assertTrue(sent.stream().anyMatch(p -> p instanceof ClientboundRemoveMobEffectPacket r && r.entityId() == medic.getId()));
    }

    /** Quick-Fix uber heals 0.5 a tick, spills into overheal up to a quarter of max health and stops knockback; Healing Compound heals 1 per 10 s; Mad Milk heals attackers 60 % of the hit. */
    @Test
    void quickFixHealingCompoundAndMadMilk() {
        TestHost h = new TestHost();
        h.player.setHealth(18F);
        h.player.addEffect(new MobEffectInstance(ModEffects.QUICK_FIX_UBER, 20));
        h.ticks(1);
        // 18 + 0.5 = 18.5.
        assertEquals(18.5F, h.player.getHealth());
        assertEquals(1.0, h.player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        h.ticks(19);
        // Health reaches 20 after four ticks; the other 16 ticks would spill 8 into overheal,
        // which stops at the cap of 5.
        assertEquals(20F, h.player.getHealth());
        assertEquals(5F, OverhealCapability.get(h.player).get());

        MercEntity scout = spawn(h, ModEntities.BLU_SCOUT.get(), 3);
        scout.setHealth(5F);
        scout.addEffect(new MobEffectInstance(ModEffects.HEALING_COMPOUND, 400));
        h.ticks(1);
        // The first heal comes on the first tick after the effect is applied: 5 to 6.
        assertEquals(6F, scout.getHealth());

        MercEntity heavy = spawn(h, ModEntities.RED_HEAVY.get(), -3);
        heavy.setHealth(10F);
        scout.addEffect(new MobEffectInstance(ModEffects.MAD_MILK, 200));
        // Full health lets the whole 8-point hit land, and the heavy at 10 shows the heal: 10 +
        // 4.8.
        scout.setHealth(scout.getMaxHealth());
        hit(heavy, scout, WeaponSlot.MELEE, Tf2CritType.NONE);
        assertEquals(10F + 8F * 0.6F, heavy.getHealth(), 1e-4);
    }
}
