// Stand-in for the host API net.minecraft.core.component.DataComponents, written from the mod's calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    /**
     * Makes an unregistered type with no codecs, unlike the game's; being a record, two types of
     * one name are equal here, where the game's compare by identity.
     */
    private static <T> DataComponentType<T> make(String name) { return DataComponentType.<T>builder().name("minecraft:" + name).build(); }

    public static final DataComponentType<CustomData> CUSTOM_DATA = make("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = make("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = make("max_damage");
    public static final DataComponentType<Integer> DAMAGE = make("damage");
    public static final DataComponentType<Unit> UNBREAKABLE = make("unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = make("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = make("item_name");
    public static final DataComponentType<Rarity> RARITY = make("rarity");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = make("enchantments");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = make("attribute_modifiers");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = make("dyed_color");
    public static final DataComponentType<ArmorTrim> TRIM = make("trim");
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = make("potion_contents");
    public static final DataComponentType<Unit> FIRE_RESISTANT = make("fire_resistant");
    public static final DataComponentType<ResourceKey<JukeboxSong>> JUKEBOX_PLAYABLE = make("jukebox_playable");
}
