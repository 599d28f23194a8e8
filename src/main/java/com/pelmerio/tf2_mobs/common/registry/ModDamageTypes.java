/*
 * Holds a resource key naming a custom damage type; the key only points at an entry in the
 * data-driven damage type registry, which must define it for lookups to succeed.
 */
package com.pelmerio.tf2_mobs.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    /**
     * Damage type key for hitscan weapons.
     */
    public static final ResourceKey<DamageType> HITSCAN =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("tf2_mobs", "hitscan"));

    private ModDamageTypes() {
    }
}
