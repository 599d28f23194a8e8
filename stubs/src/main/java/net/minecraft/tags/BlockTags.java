// Stand-in for the host API net.minecraft.tags.BlockTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class BlockTags {
    private BlockTags() {}

    private static TagKey<Block> bind(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }

    public static final TagKey<Block> DOORS = bind("doors");
    public static final TagKey<Block> FENCES = bind("fences");
    public static final TagKey<Block> FLOWERS = bind("flowers");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = bind("incorrect_for_iron_tool");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> WITHER_IMMUNE = bind("wither_immune");
}
