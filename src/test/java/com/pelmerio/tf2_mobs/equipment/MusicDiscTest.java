/*
 * Places a jukebox two blocks along +x from the player and inserts each mod disc in turn. It
 * checks that the song the jukebox starts uses the sound event named after the disc. The expected
 * id comes from the disc's registry path, so a disc added to the list needs no extra expected
 * string.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.Test;

class MusicDiscTest {
    @Test
    void everyDiscPlaysItsOwnSongInAJukebox() {
        TestHost h = new TestHost();
        BlockPos pos = h.player.blockPosition().offset(2, 0, 0);
        // Flag 3 is vanilla's block-update plus client-notify, and it creates the jukebox block
        // entity read next.
        h.level.setBlock(pos, Blocks.JUKEBOX.defaultBlockState(), 3);
        JukeboxBlockEntity jukebox = (JukeboxBlockEntity) h.level.getBlockEntity(pos);
        for (DeferredItem<Item> disc : List.of(ModItems.MEDIC_DISC, ModItems.DEMOMAN_DISC, ModItems.SOLDIER_DISC,
                ModItems.ENGINEER_DISC, ModItems.SAXTON_DISC, ModItems.RED_DISC, ModItems.BLU_DISC, ModItems.KAZOTSKY_DISC)) {
            jukebox.setTheItem(new ItemStack(disc.get()));
            // A registry path ending in "_disc" loses that suffix. The expected id is then
            // "tf2_mobs:music_disc." followed by the remainder.
            String name = disc.getId().getPath().replace("_disc", "");
            assertEquals("tf2_mobs:music_disc." + name, jukebox.getSongPlayer().getSong().soundEvent().getKey().location().toString());
            // The disc is removed before the next insert, so every iteration starts a new song.
            jukebox.removeTheItem();
        }
    }
}
