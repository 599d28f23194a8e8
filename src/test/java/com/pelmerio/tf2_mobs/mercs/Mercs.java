package com.pelmerio.tf2_mobs.mercs;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;

/** Spawns the mod's entities as the game does (EntityType.spawn: finalizeSpawn rolls the loadout). */
final class Mercs {
    private Mercs() {}

    /** A fresh world at night (of its first day): natural merc squads (job 8) only come by day, so none walks into a scene. */
    static TestHost night() {
        TestHost h = new TestHost();
        // 18000 ticks into the first day is midnight.
        h.level.setDayTime(18000);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> T spawn(TestHost h, String id, double x, double z) {
        // id must name a tf2_mobs entity. The cast is unchecked, so a wrong T surfaces as a
        // ClassCastException where the caller uses the result.
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("tf2_mobs", id));
        // containing floors x and z, so 22.5 lands in block 22.
        return (T) type.spawn(h.level, BlockPos.containing(x, 64, z), MobSpawnType.SPAWN_EGG);
    }

    /** Hired by the player and told to hold (the merc menu's order), so it keeps its spot. */
    static <T extends MercEntity> T held(TestHost h, T m) {
        // Sets the owner directly, skipping payment in the menu.
        m.setOwnerUUID(h.player.getUUID());
        m.setOrderMode(MercEntity.OrderMode.HOLD);
        return m;
    }
}
