/*
 * Checks three behaviours that depend on the mod's data pack: iron drops from a merc killed by a
 * player, a merc dancing near a jukebox playing the Kazotsky disc, and a max-health bonus from an
 * australium-trimmed helmet. Each test constructs its own TestHost and works only through its
 * level, player and ticks.
 */
package com.pelmerio.tf2_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.util.AustraliumTrimUtil;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import org.junit.jupiter.api.Test;

/** The jobs that rest on the mod's data pack (tags, loot modifier, jukebox songs, trim material). */
class DataPackTest {
    /** Job 9: a merc killed by a player drops 1-2 iron ingots through the merc_iron_ingots loot modifier. */
    @Test
    void mercDeathDropsIronThroughLootModifier() {
        TestHost h = new TestHost();
        MercEntity merc = (MercEntity) ModEntities.BLU_HEAVY.get().spawn(h.level, h.player.blockPosition().offset(3, 0, 0), MobSpawnType.SPAWN_EGG);
        // The playerAttack source makes the kill a player kill, and 10000 damage kills in one hit.
        merc.hurt(h.player.damageSources().playerAttack(h.player), 10000.0F);
        // Drops can land as several item entities, so the counts of every iron-ingot stack within
        // 3 blocks of the merc's box are summed. For example, two single-ingot drops give 2.
        int iron = h.level.getEntitiesOfClass(ItemEntity.class, merc.getBoundingBox().inflate(3)).stream()
                .map(ItemEntity::getItem).filter(s -> s.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum();
        // Both bounds are inclusive, so 0 or 3 ingots fail.
        assertTrue(iron >= 1 && iron <= 2, "iron " + iron);
    }

    /** Job 21: a merc near a jukebox playing the Kazotsky disc dances. */
    @Test
    void mercDancesNearJukeboxPlayingKazotsky() {
        TestHost h = new TestHost();
        BlockPos pos = h.player.blockPosition().offset(0, 0, 4);
        // Flag 3 notifies neighbours and sends the change to clients.
        h.level.setBlock(pos, Blocks.JUKEBOX.defaultBlockState(), 3);
        ((JukeboxBlockEntity) h.level.getBlockEntity(pos)).setTheItem(new ItemStack(ModItems.KAZOTSKY_DISC.get()));
        // The merc spawns 5 blocks from the jukebox, so it is near the jukebox but not on top of
        // it.
        MercEntity merc = (MercEntity) ModEntities.RED_SCOUT.get().spawn(h.level, pos.offset(5, 0, 0), MobSpawnType.SPAWN_EGG);
        boolean danced = false;
        // Polls for at most 100 ticks and stops at the first tick the merc reports dancing; one
        // true reading passes.
        for (int t = 0; t < 100 && !danced; t++) {
            h.ticks(1);
            danced = merc.isKazotskyDancing();
        }
        assertTrue(danced);
    }

    /** Job 67: a helmet trimmed with the australium trim material raises its wearer's max health. */
    @Test
    void australiumTrimRaisesMaxHealth() {
        TestHost h = new TestHost();
        // getHolderOrThrow fails the test at once if the trim material was not loaded into the
        // registry.
        Holder<net.minecraft.world.item.armortrim.TrimMaterial> australium = h.level.registryAccess()
                .registryOrThrow(Registries.TRIM_MATERIAL).getHolderOrThrow(AustraliumTrimUtil.AUSTRALIUM_TRIM_MATERIAL);
        ItemStack helmet = new ItemStack(Items.IRON_HELMET);
        // The pattern is built directly rather than looked up, since only the trim material is
        // under test.
        helmet.set(DataComponents.TRIM, new ArmorTrim(australium, Holder.direct(new TrimPattern(
                ResourceLocation.withDefaultNamespace("coast"), Holder.direct(Items.IRON_HELMET), Component.empty(), false))));
        // Max health is read before the helmet goes on, so the expected value is relative to
        // whatever the player starts with.
        float before = h.player.getMaxHealth();
        h.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        h.ticks(20);
        // Expects exactly 1.25 more within 1e-4. For example, 20 must become 21.25.
        assertEquals(before + 1.25F, h.player.getMaxHealth(), 1.0E-4F);
    }
}
