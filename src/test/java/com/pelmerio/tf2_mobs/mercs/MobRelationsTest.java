/*
 * Checks how mercs get along with vanilla mobs over 100 ticks. An unteamed zombie must target a
 * passive RED merc. A zombie put on RED must never target a RED merc. An aggressive RED soldier
 * and an iron golem 5 blocks away must never target each other, and the golem must end at full
 * health.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class MobRelationsTest {
    /** Job 22: a zombie hunts a merc, a RED zombie leaves RED mercs alone, an aggressive merc leaves the (configured neutral) iron golem alone. */
    @Test
    void monstersNeutralsAndAllies() {
        TestHost h = Mercs.night();
        h.player.setGameMode(GameType.CREATIVE); // a watching player the zombies leave be
        MercEntity merc = Mercs.spawn(h, "red_heavy", 20, 0), aggressive = Mercs.spawn(h, "red_soldier", -20, 0);
        merc.setAggroMode(MercEntity.AggroMode.PASSIVE);
        aggressive.setAggroMode(MercEntity.AggroMode.AGGRESSIVE);
        // The hostile zombie starts 6 blocks from the merc and the recruit about 4.
        Zombie hostile = EntityType.ZOMBIE.spawn(h.level, new BlockPos(26, 64, 0), MobSpawnType.SPAWN_EGG),
                recruit = EntityType.ZOMBIE.spawn(h.level, new BlockPos(23, 64, 3), MobSpawnType.SPAWN_EGG);
        // The team is set after spawning, so the recruit starts the ticks as RED.
        Tf2Teams.setTeam(recruit, Tf2Team.RED);
        IronGolem golem = EntityType.IRON_GOLEM.spawn(h.level, new BlockPos(-15, 64, 0), MobSpawnType.SPAWN_EGG);
        boolean hunted = false, allyTargeted = false, golemTargeted = false;
        for (int t = 0; t < 100; t++) {
            h.ticks(1);
            hunted |= hostile.getTarget() == merc;
            // This flag only trips when the recruit's target is a RED merc.
            allyTargeted |= recruit.getTarget() instanceof MercEntity m && Tf2Teams.getTeam(m) == Tf2Team.RED;
            // Targeting in either direction fails the test.
            golemTargeted |= aggressive.getTarget() == golem || golem.getTarget() == aggressive;
        }
        assertTrue(hunted);
        assertFalse(allyTargeted);
        assertFalse(golemTargeted);
        // Full health shows that no hit landed on the golem, not just that neither side targeted
        // the other.
        assertEquals(golem.getMaxHealth(), golem.getHealth());
    }
}
