/*
 * Appends 1 or 2 iron ingots to the generated loot, but only when the loot context's THIS_ENTITY
 * has an entity type in the tf2_mobs:mercenaries tag. Every other loot roll passes through
 * unchanged.
 */
package com.pelmerio.tf2_mobs.common.misc;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Mercenary loot: always drops 1–2 iron ingots.
 */
public final class MercIronIngotLootModifier extends LootModifier {

    /**
     * Reads only the shared loot conditions through codecStart, so the JSON form holds nothing
     * beyond those conditions.
     */
    public static final MapCodec<MercIronIngotLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
            .apply(instance, MercIronIngotLootModifier::new));

    private static final TagKey<EntityType<?>> MERCENARIES =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tf2_mobs", "mercenaries"));

    public MercIronIngotLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        Entity entity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        if (entity == null) return generatedLoot;
        // Ending here for a missing entity or a non-mercenary type keeps the rest of the loot
        // table's drops as they were.
        if (!entity.getType().is(MERCENARIES)) return generatedLoot;

        // nextInt(2) returns 0 or 1, so the count is 1 or 2; each value is equally likely.
        int count = 1 + context.getRandom().nextInt(2); // 1..2

        // The ingots are added to the existing list rather than replacing it, so they are extra
        // drops on top of the normal ones.
        generatedLoot.add(new ItemStack(Items.IRON_INGOT, count));
        return generatedLoot;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // The double cast through MapCodec<?> turns the concrete codec type into the wildcard type
        // that the method signature requires.
        return (MapCodec<? extends IGlobalLootModifier>) (MapCodec<?>) CODEC;
    }
}
