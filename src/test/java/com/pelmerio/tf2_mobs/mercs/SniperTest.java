package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModDamageTypes;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity.SniperPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity.SniperSecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SniperTest {
    /** Right-clicks the ground at x, z with a spawn egg; returns the Sniper that appeared. */
    private static AbstractSniperEntity egg(TestHost h, Item egg, int x, int z) {
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        // y 63 is the ground block, so the Sniper hatches on top of it at y 64.
        BlockPos ground = new BlockPos(x, 63, z);
        egg.useOn(new UseOnContext(h.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        return h.level.getEntitiesOfClass(AbstractSniperEntity.class, new AABB(ground).inflate(2, 3, 2)).get(0);
    }

    /** An egg-spawned RED Sniper with the rifle and SMG, facing a passive BLU Heavy 16 blocks off; returns the damage of its first hitscan hit. */
    private static float firstRifleHit(TestHost h) {
        AbstractSniperEntity sniper = egg(h, ModItems.RED_SNIPER_SPAWN_EGG.get(), 20, 0);
        sniper.setPrimaryWeapon(SniperPrimaryWeapon.RIFLE);
        sniper.setSecondaryWeapon(SniperSecondaryWeapon.SMG); // no Jarate (its mini-crits would blur the damage)
        Mercs.held(h, sniper).setYHeadRot(-90); // facing the enemy (+X)
        MercEntity enemy = Mercs.held(h, Mercs.spawn(h, "blu_heavy", 36, 0));
        enemy.setAggroMode(MercEntity.AggroMode.PASSIVE);
        boolean targeted = false, shot = false;
        for (int t = 0; t < 300 && !shot; t++) {
            h.ticks(1);
            targeted |= sniper.getTarget() == enemy;
            var src = enemy.getLastDamageSource();
            // This flag is assigned rather than OR-ed, because the loop ends as soon as it is
            // true.
            shot = src != null && src.is(ModDamageTypes.HITSCAN) && src.getEntity() == sniper;
        }
        assertTrue(targeted && shot);
        return enemy.getMaxHealth() - enemy.getHealth();
    }

    /** Job 19: Snipers hatch from both eggs with rolled loadouts; a Sniper targets an enemy merc and shoots it with the rifle. */
    @Test
    void snipersSpawnFromEggsWithRolledLoadoutsAndShootAnEnemy() {
        TestHost h = Mercs.night();
        Set<String> loadouts = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            boolean red = i % 2 == 0;
            // The eggs are 30 blocks apart at z 60, away from the rifle duel at z 0, so each
            // search finds only its own Sniper.
            AbstractSniperEntity s = egg(h, (red ? ModItems.RED_SNIPER_SPAWN_EGG : ModItems.BLU_SNIPER_SPAWN_EGG).get(), -100 - i * 30, 60);
            assertEquals(red ? Tf2Team.RED : Tf2Team.BLU, Tf2Teams.getTeam(s));
            loadouts.add(s.getPrimaryWeapon() + "/" + s.getSecondaryWeapon());
        }
        // Eight rolls that all land on the same loadout would fail this check, even though the
        // odds of that are small.
        assertTrue(loadouts.size() > 1, "loadouts rolled: " + loadouts);
        assertTrue(firstRifleHit(h) > 0);
    }

    /** A scoped headshot crits (3x) unless the target's type is on mobs.sniper.headshotBlacklist. */
    @Test
    void headshotBlacklistTakesAwayTheHeadshotCrit() {
        // Each call gets a fresh host, so both shots start from the same state and differ only in
        // the blacklist.
        float headshot = firstRifleHit(Mercs.night());
        ModCommonConfig.COMMON.mobs.sniper.headshotBlacklist.set(List.of("tf2_mobs:blu_heavy"));
        try {
            float body = firstRifleHit(Mercs.night());
            // Example: a body shot of 20 needs a headshot between 58.5 and 61.5.
            assertEquals(3 * body, headshot, 1.5);
        } finally {
            // Runs in finally, so the blacklist cannot leak into later tests when an assertion
            // fails.
            ModCommonConfig.SPEC.resetToDefaults();
        }
    }
}
