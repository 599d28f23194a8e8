package com.pelmerio.tf2_mobs.banners;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidsSavedData;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RaidRollTest {
    /** Job 46 (Raid item): a RED or BLU player's Raid item starts a raid at once and is used up; a teamless player's is kept. */
    @Test
    void raidItemStartsRaidForTeamPlayerOnly() {
        TestHost h = new TestHost();
        ItemStack item = new ItemStack(ModItems.RAID_ITEM.get());
        h.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // The player has no team yet, so this use has to keep the stack and start no raid.
        item.getItem().use(h.level, h.player, InteractionHand.MAIN_HAND);
        assertEquals(1, item.getCount());
        assertTrue(Tf2RaidsSavedData.get(h.level).all().isEmpty());

        cmd(h, h.player, "tf2 team join blu");
        item.getItem().use(h.level, h.player, InteractionHand.MAIN_HAND);
        assertEquals(0, item.getCount());
        assertEquals(1, Tf2RaidsSavedData.get(h.level).all().size());
        // getString gives the untranslated key here, so only its prefix is checked.
        assertTrue(h.player.getSystemMessages().get(h.player.getSystemMessages().size() - 1).getString().startsWith("message.tf2_mobs.raid.start."));
    }

    /** The daily roll (chance set to 1) runs at the trigger time from day 1 on, for team players only, then waits out its cooldown. */
    @Test
    void dailyRollNeedsDayTeamAndCooldown() {
        TestHost h = new TestHost();
        var chance = ModCommonConfig.COMMON.spawning.raid.dailyChance;
        // The config value is shared by every test, so the old value is put back in finally.
        double old = chance.get();
        chance.set(1.0);
        try {
            var raids = Tf2RaidsSavedData.get(h.level);
            cmd(h, h.player, "tf2 team join red");
            // Day 0 never rolls, even with the chance at 1.
            atTrigger(h, 0);
            assertTrue(raids.all().isEmpty(), "day 0");
            cmd(h, h.player, "tf2 team leave");
            atTrigger(h, 1);
            assertTrue(raids.all().isEmpty(), "teamless");
            cmd(h, h.player, "tf2 team join red");
            // A team player on day 2 gets the one raid.
            atTrigger(h, 2);
            assertEquals(1, raids.all().size());
            // Day 3 falls inside the cooldown of day 2's raid.
            atTrigger(h, 3);
            assertEquals(1, raids.all().size(), "cooldown");
        } finally {
            chance.set(old);
        }
    }

    private static void atTrigger(TestHost h, long day) {
        // Sets the clock one tick before the trigger time so the single tick crosses it. With a
        // trigger time T, day 2 gives 48000 + T - 1.
        h.level.setDayTime(day * 24000 + ModCommonConfig.COMMON.spawning.raid.triggerTime.get() - 1);
        h.ticks(1);
    }
}
