package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity.SoldierPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity.SoldierSecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SoldierTest {
    /** Job 13: rockets fly and explode on the target; the filled Buff Banner buffs an ally in range. */
    @Test
    void soldierRocketsAndBuffBanner() {
        TestHost h = Mercs.night();
        AbstractSoldierEntity soldier = Mercs.spawn(h, "red_soldier", 20, 0);
        // The ally stands 4 blocks from the Soldier, well inside the banner's reach. The target is
        // 12 blocks off along +X.
        MercEntity ally = Mercs.spawn(h, "red_heavy", 16, 4), target = Mercs.spawn(h, "blu_heavy", 32, 0);
        soldier.setPrimaryWeapon(SoldierPrimaryWeapon.ROCKET_LAUNCHER);
        soldier.setSecondaryWeapon(SoldierSecondaryWeapon.BUFF_BANNER);
        Mercs.held(h, soldier); // fights from its spot and comes back to it, in sight of the pen
        Mercs.held(h, ally).setAggroMode(MercEntity.AggroMode.PASSIVE);
        target.setAggroMode(MercEntity.AggroMode.PASSIVE);
        // With 1000 health the target survives rocket after rocket until the banner fills and the
        // loop ends.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        for (int y = 64; y < 67; y++) for (int i = -3; i <= 3; i++) { // a pen keeps rocket knockback from carrying the target off
            h.level.setBlockAndUpdate(new BlockPos(35, y, i), Blocks.STONE.defaultBlockState());
            // Integer division maps i -3..3 to x 31..33, so each side wall is 3 blocks long;
            // repeated placements are harmless.
            h.level.setBlockAndUpdate(new BlockPos(32 + i / 2, y, 3), Blocks.STONE.defaultBlockState());
            h.level.setBlockAndUpdate(new BlockPos(32 + i / 2, y, -3), Blocks.STONE.defaultBlockState());
        }
        boolean rocketFlew = false, exploded = false, hit = false, buffed = false; // a hit Heavy may eat back to full health
        // The loop ends on the first tick the ally has the buff. `buffed` is assigned, not OR-ed,
        // so the final check sees the buff as it is on that tick.
        for (int t = 0; t < 3000 && !buffed; t++) {
            if (soldier.getTarget() == null) soldier.setTarget(target); // back at its spot it may face away from the pen
            h.ticks(1);
            // The 40-block box around the Soldier reaches the target 12 blocks away, so any rocket
            // in flight is seen.
            rocketFlew |= !h.level.getEntitiesOfClass(SoldierRocketEntity.class, soldier.getBoundingBox().inflate(40)).isEmpty();
            var src = target.getLastDamageSource();
            // Only explosion damage attributed to this Soldier counts, which shows the rocket
            // itself exploded on the target.
            exploded |= src != null && src.is(DamageTypes.EXPLOSION) && src.getEntity() == soldier;
            hit |= target.getHealth() < 1000;
            buffed = ally.hasEffect(ModEffects.BUFF_BANNER);
        }
        assertTrue(rocketFlew && exploded);
        assertTrue(hit);
        assertTrue(buffed && soldier.isBuffBannerActive());
    }
}
