/*
 * Checks that mercs of both teams dance next to a jukebox playing the Kazotsky disc and that a
 * player near them earns the kazotsky_party advancement. A RED Heavy and a BLU Soldier, both
 * passive, stand beside the jukebox, while a RED Scout waits 56 blocks away. Over 120 ticks both
 * near mercs must dance on the same tick, and the far Scout must not be dancing at the end.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;


import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import org.junit.jupiter.api.Test;

class KazotskyTest {
    /** Job 21: RED and BLU mercs by a jukebox playing the Kazotsky disc dance, and the player near them gets kazotsky_party. */
    @Test
    void mercsDanceAndPartyFires() {
        TestHost h = Mercs.night();
        BlockPos pos = new BlockPos(24, 64, 0);
        h.level.setBlockAndUpdate(pos, Blocks.JUKEBOX.defaultBlockState());
        ((JukeboxBlockEntity) h.level.getBlockEntity(pos)).setTheItem(new ItemStack(ModItems.KAZOTSKY_DISC.get()));
        MercEntity red = Mercs.spawn(h, "red_heavy", 20, 0), blu = Mercs.spawn(h, "blu_soldier", 22, 3), far = Mercs.spawn(h, "red_scout", 80, 0);
        red.setAggroMode(MercEntity.AggroMode.PASSIVE); // teams at peace for the song
        blu.setAggroMode(MercEntity.AggroMode.PASSIVE);
        // This puts the player within about 2 blocks of both dancers.
        h.player.moveTo(21, 64, 2);
        boolean danced = false;
        for (int t = 0; t < 120; t++) {
            h.ticks(1);
            // Only a tick on which both are dancing together counts.
            danced |= red.isKazotskyDancing() && blu.isKazotskyDancing();
        }
        assertTrue(danced && !far.isKazotskyDancing());
        assertTrue(TestHost.advancementDone(h.player, "kazotsky_party"));
    }
}
