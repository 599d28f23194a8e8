// Stand-in for the host API net.minecraft.tags.DamageTypeTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    private static TagKey<DamageType> bind(String name) { return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }

    public static final TagKey<DamageType> BYPASSES_ARMOR = bind("bypasses_armor");
    public static final TagKey<DamageType> DAMAGES_HELMET = bind("damages_helmet");
    public static final TagKey<DamageType> IS_EXPLOSION = bind("is_explosion");
    public static final TagKey<DamageType> IS_FIRE = bind("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = bind("is_projectile");
    public static final TagKey<DamageType> WITCH_RESISTANT_TO = bind("witch_resistant_to");
}
