/*
 * Decides whether an entity's type is in the configured sandvich pickup blacklist. isBlacklisted
 * refreshes a cached set of parsed entity type ids from the config on each call, then looks up the
 * entity's registry key in that set.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class SandvichPickupBlacklist {
    private SandvichPickupBlacklist() {}

    private static Set<ResourceLocation> cached = Set.of();
    private static int cachedHash = 0;

    private static void rebuildIfNeeded() {
        List<? extends String> list = ModCommonConfig.COMMON.general.sandvichPickupBlacklist.get();
        int h = list != null ? list.hashCode() : 0;
        // The list's hash is the change check, so an unchanged config costs one hashCode call. A
        // null list hashes to 0, matches the initial value and leaves the set empty.
        if (h == cachedHash) return;
        cachedHash = h;

        HashSet<ResourceLocation> set = new HashSet<>();
        if (list != null) {
            for (String s : list) {
                if (s == null) continue;
                ResourceLocation rl;
                // Entries are trimmed, and any that tryParse rejects are skipped silently.
                rl = ResourceLocation.tryParse(s.trim());
                if (rl != null) set.add(rl);
            }
        }
        cached = Collections.unmodifiableSet(set);
    }

    /** Returns true if this entity's type is listed in the configured sandvich pickup blacklist. */
    public static boolean isBlacklisted(Entity e) {
        if (e == null) return false;
        rebuildIfNeeded();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return id != null && cached.contains(id);
    }
}
