// Stand-in for the host API net.minecraft.world.item.enchantment.EnchantmentEffectComponents, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    private EnchantmentEffectComponents() {}
    /**
     * Neither type is registered or given a codec, unlike the real ones.
     */
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().name("minecraft:prevent_armor_change").build();
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().name("minecraft:prevent_equipment_drop").build();
}
