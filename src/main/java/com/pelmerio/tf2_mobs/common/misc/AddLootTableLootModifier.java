/*
 * Global loot modifier that, once its conditions pass, rolls one extra loot table and appends its
 * drops to the loot already generated. CODEC reads the base conditions through codecStart and the
 * extra table's id from the "table" field. doApply looks the table up on the server each time it
 * runs. It then rolls that table with a context copied from the incoming one and tagged with the
 * table's id.
 */
package com.pelmerio.tf2_mobs.common.misc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public final class AddLootTableLootModifier extends LootModifier {

    /**
     * The JSON must hold the usual conditions plus a "table" resource location; both go to the
     * constructor in that order.
     */
    public static final Codec<AddLootTableLootModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(ResourceLocation.CODEC.fieldOf("table").forGetter(m -> m.table))
            .apply(inst, AddLootTableLootModifier::new)
    );

    /**
     * Id of the loot table whose rolls are added; it is resolved again on every application, not
     * cached.
     */
    private final ResourceLocation table;

    public AddLootTableLootModifier(LootItemCondition[] conditions, ResourceLocation table) {
        super(conditions);
        this.table = table;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // 1) Look up the injected loot table at runtime
        LootTable extra = context.getLevel().getServer()
                .getLootData()
                .getLootTable(table);

        // 2) Run it with a context built from the provided LootContext
        LootContext injectedCtx = new LootContext.Builder(context)
                .withQueriedLootTableId(table)
                .create(table);

        // Each rolled stack is added straight onto the same list, after the drops that were
        // already there.
        extra.getRandomItemsRaw(injectedCtx, generatedLoot::add);

        // Returns the same list it received, now holding both the original and the extra drops.
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        // Returning CODEC lets the modifier be written back out in the same "table" format it was
        // read from.
        return CODEC;
    }
}
