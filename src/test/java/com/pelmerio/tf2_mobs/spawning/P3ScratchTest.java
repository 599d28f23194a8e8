package com.pelmerio.tf2_mobs.spawning;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidsSavedData;
import com.pelmerio.tf2_mobs.common.team.*;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

class P3ScratchTest {
    @Test
    void raid() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        h.server.getCommands().performPrefixedCommand(new CommandSourceStack(h.server, h.level, h.player.position(), h.player, 4), "tf2 raid red");
        for (int i = 0; i < 20; i++) {
            h.ticks(20);
            var r = Tf2RaidsSavedData.get(h.level).all();
            System.out.println("P3 t=" + i + " raids=" + r.stream().map(x -> x.state + " planned=" + x.plannedCount + " spawned=" + x.spawnedCount).toList()
                + " mercs=" + h.level.getEntitiesOfClass(MercEntity.class, h.player.getBoundingBox().inflate(300)).size());
        }
    }
}
