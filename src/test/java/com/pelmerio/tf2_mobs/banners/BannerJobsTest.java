/*
 * Places a RED banner and a RED heavy, links them, and kills the heavy. It then waits for one
 * replacement heavy near the banner and checks that the banner paid 2 health. Finally it places
 * two more RED banners and checks that only two remain.
 */
package com.pelmerio.tf2_mobs.banners;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedTeamBannerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BannerJobsTest {
    /** Job 47: a placed banner respawns a teammate that died near it, paying health; a team keeps two banners at most. */
    @Test
    void bannerRespawnsTeammateAtItsCostAndKeepsTwoPerTeam() {
        TestHost h = new TestHost();
        BlockPos ground = h.player.blockPosition().below();
        // The banner goes on top of the ground block 6 blocks east of the player.
        useOnTop(h.player, new ItemStack(ModItems.RED_BANNER.get()), ground.offset(6, 0, 0));
        AbstractTeamBannerEntity banner = all(h, RedTeamBannerEntity.class).get(0);
        useOnTop(h.player, new ItemStack(ModItems.RED_HEAVY_SPAWN_EGG.get()), ground.offset(6, 0, 2));
        AbstractHeavyEntity heavy = all(h, AbstractHeavyEntity.class).get(0);
        // Two ticks pass before checking that the heavy has the banner as its home banner.
        h.ticks(2);
        assertSame(banner, heavy.getHomeBanner());
        // Health is recorded here so the respawn cost can be measured as a difference.
        float hp = banner.getHealth();

        heavy.hurt(h.level.damageSources().genericKill(), Float.MAX_VALUE);
        var heavies = all(h, AbstractHeavyEntity.class);
        // Waits at most 600 ticks for any heavy other than the killed one to appear.
        for (int t = 0; t < 600 && heavies.stream().noneMatch(e -> e != heavy); t++) { // checked as it appears, before it strolls off
            h.ticks(1);
            heavies = all(h, AbstractHeavyEntity.class);
        }
        // Exactly one heavy means the killed one is gone and a single replacement exists.
        assertEquals(1, heavies.size());
        assertNotSame(heavy, heavies.get(0));
        assertTrue(heavies.get(0).isAlive());
        assertTrue(heavies.get(0).distanceTo(banner) < 6);
        // The cost is 2 health. For example, 40 before the death must read 38 after.
        assertEquals(hp - 2, banner.getHealth(), 0.01);

        // These two placements make three RED banners, one over the limit of two.
        useOnTop(h.player, new ItemStack(ModItems.RED_BANNER.get()), ground.offset(-6, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.RED_BANNER.get()), ground.offset(0, 0, 6));
        // Twenty-five ticks pass before the banners are counted.
        h.ticks(25);
        assertEquals(2, all(h, RedTeamBannerEntity.class).size());
    }
}
