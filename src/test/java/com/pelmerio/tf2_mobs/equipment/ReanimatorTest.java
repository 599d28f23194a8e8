/*
 * Follows a hired merc through death and revival. The player joins RED, hires a RED soldier
 * through the tf2 command, and installs a Reanimator on it by using the item on the merc. A lethal
 * hit then removes the soldier and leaves a ReanimatorEntity, and a RED medic spawned nearby heals
 * it back. The test checks that the revived soldier keeps its owner and that the merc_revived
 * advancement fires.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ReanimatorTest {
    /**
     * A 128-block-wide box around the origin, from y 0 to 128, wide enough to find the reanimator
     * and the revived soldier.
     */
    private static final AABB NEAR = new AABB(-64, 0, -64, 64, 128, 64);

    @Test
    void installedReanimatorCatchesALethalHitAndAMedicHealsItBackIntoTheMerc() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity soldier = (MercEntity) ModEntities.RED_SOLDIER.get().spawn(h.level, h.player.blockPosition().offset(3, 0, 0), MobSpawnType.SPAWN_EGG);
        // The hire runs as an op-level-4 command. It succeeds because player and soldier are both
        // RED.
        h.server.getCommands().performPrefixedCommand(
                new CommandSourceStack(h.server, h.level, h.player.position(), h.player, 4), "tf2 hire " + soldier.getUUID());
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REANIMATOR.get()));
        // Using the Reanimator on the hired soldier returns CONSUME, which marks the install.
        assertEquals(InteractionResult.CONSUME, soldier.interact(h.player, InteractionHand.MAIN_HAND));

        soldier.hurt(h.level.damageSources().generic(), 10000.0F);
        assertTrue(soldier.isRemoved());
        // The lethal hit removes the soldier and leaves one ReanimatorEntity in the box.
        ReanimatorEntity reanimator = h.level.getEntitiesOfClass(ReanimatorEntity.class, NEAR).get(0);
        ModEntities.RED_MEDIC.get().spawn(h.level, h.player.blockPosition().offset(-3, 0, 0), MobSpawnType.SPAWN_EGG);
        // Ticks until the reanimator stops being active, capped at 1200 ticks so a revival that
        // never finishes cannot loop forever.
        for (int t = 0; t < 1200 && reanimator.isActive(); t++) h.server.tick();

        assertFalse(reanimator.isActive());
        List<AbstractSoldierEntity> revived = h.level.getEntitiesOfClass(AbstractSoldierEntity.class, NEAR);
        // The soldier found after revival has the hiring player as owner again.
        assertEquals(h.player.getUUID(), revived.get(0).getOwnerUUID());
        assertTrue(TestHost.advancementDone(h.player, "merc_revived"));
    }
}
