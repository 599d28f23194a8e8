/*
 * Registers the codec for the mod's one global loot modifier type in NeoForge's loot modifier
 * serializer registry, so loot modifier data files can name it by id.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.mojang.serialization.MapCodec;
import com.pelmerio.tf2_mobs.common.misc.MercIronIngotLootModifier;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, ModItems.MODID);

    /**
     * The id tf2_mobs:merc_iron_ingots is the type that a loot modifier data file names to reach
     * MercIronIngotLootModifier.CODEC.
     */
    public static final Supplier<MapCodec<MercIronIngotLootModifier>> MERC_IRON_INGOTS =
        LOOT_MODIFIERS.register("merc_iron_ingots", () -> MercIronIngotLootModifier.CODEC);

    private ModLootModifiers() {}

    /**
     * Must be called with the mod event bus during mod construction; until then the register holds
     * only suppliers and the codec is not registered.
     */
    public static void register(IEventBus bus) {
        LOOT_MODIFIERS.register(bus);
    }
}
