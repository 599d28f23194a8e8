/*
 * Drives a raid from start to finish through the real command dispatcher in a TestHost. The player
 * joins BLU and starts a RED raid, and the world runs long enough for raiders to appear. The saved
 * raid record must then match the raiders found and disappear once they die. The run helper builds
 * a new command source for each command, so each command's feedback can be read on its own.
 */
package com.pelmerio.tf2_mobs.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidsSavedData;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

class RaidTest {
    /** Jobs 3 and 46: /tf2 raid red against a BLU player charges, spawns RED raiders, and ends once they are dead. */
    @Test
    void raidCommandSpawnsRaidersAndEndsWhenTheyDie() {
        TestHost h = new TestHost();
        // Invulnerable, so the RED raiders spawned around the player cannot end the run by killing
        // it during the 200 ticks.
        h.player.getAbilities().invulnerable = true;
        run(h, "tf2 team join blu");
        CommandSourceStack src = run(h, "tf2 raid red");
        assertTrue(src.getFeedback().get(0).message().getString().startsWith("Started TF2 raid RED"));
        Tf2RaidsSavedData raids = Tf2RaidsSavedData.get(h.level);
        assertEquals(1, raids.all().size());

        h.ticks(200);
        List<MercEntity> raiders = h.level.getEntitiesOfClass(MercEntity.class, h.player.getBoundingBox().inflate(200),
                m -> Tf2Teams.getTeam(m) == Tf2Team.RED);
        assertTrue(raiders.size() >= 1);
        // The raid's spawnedCount must equal the RED mercs found within 200 blocks, so every
        // raider spawned inside that box and was counted.
        assertEquals(raiders.size(), raids.all().iterator().next().spawnedCount);

        raiders.forEach(MercEntity::kill);
        // Two ticks give the raid's update time to see that all its raiders are dead and drop the
        // raid from the saved data.
        h.ticks(2);
        assertTrue(raids.all().isEmpty());
    }

    private static CommandSourceStack run(TestHost h, String command) {
        // Permission level 4 is the top operator level, and the source is placed at the player and
        // attributed to it.
        CommandSourceStack src = new CommandSourceStack(h.server, h.level, h.player.position(), h.player, 4);
        h.server.getCommands().performPrefixedCommand(src, command);
        return src;
    }
}
