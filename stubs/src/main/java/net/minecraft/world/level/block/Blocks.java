// Stand-in for the host API net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().liquid().strength(100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().liquid().strength(100.0F)));
    /**
     * IRON_ORE and DEEPSLATE_IRON_ORE get a null experience range, so getXpRange returns null,
     * unlike Minecraft, which gives both a constant range of zero.
     */
    public static final Block IRON_ORE = register("iron_ore", new DropExperienceBlock(null, Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new DropExperienceBlock(null, Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block SMOKER = register("smoker", new SmokerBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollission().replaceable().instabreak()));
    public static final Block SOUL_FIRE = register("soul_fire", new SoulFireBlock(Properties.of().noCollission().replaceable().instabreak()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(1, Properties.of().strength(2.0F).forceSolidOff()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(2, Properties.of().strength(2.0F).forceSolidOff()));
    public static final Block MAGMA_BLOCK = register("magma_block", new MagmaBlock(Properties.of().strength(0.5F).requiresCorrectToolForDrops()));
    /**
     * CACTUS, COBWEB, the vines and POWDER_SNOW are plain Block instances here with only
     * collision, strength and replaceability, unlike Minecraft, where each has its own block class
     * with growth, damage or slowing behaviour.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().noCollission()));
    public static final Block WITHER_ROSE = register("wither_rose", new WitherRoseBlock(Properties.of().noCollission().instabreak()));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().strength(4.0F).forceSolidOff()));
    public static final Block VINE = register("vine", new Block(Properties.of().noCollission().replaceable().strength(0.2F)));
    public static final Block CAVE_VINES = register("cave_vines", new Block(Properties.of().noCollission().instabreak()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Block(Properties.of().noCollission().instabreak()));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(Properties.of().noCollission().instabreak()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(Properties.of().noCollission().instabreak()));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(Properties.of().noCollission().instabreak()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(Properties.of().noCollission().instabreak()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noCollission().strength(0.25F)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable().strength(0.1F).forceSolidOff()));

    static {
        // Tag contents are fixed here and hold only these blocks, unlike Minecraft, where tags
        // load from data packs and FLOWERS and WITHER_IMMUNE have many more members.
        java.util.Map<net.minecraft.tags.TagKey<Block>, java.util.List<net.minecraft.core.Holder<Block>>> tags = new java.util.HashMap<>();
        tags.put(net.minecraft.tags.BlockTags.FLOWERS, holders(WITHER_ROSE));
        tags.put(net.minecraft.tags.BlockTags.WITHER_IMMUNE, holders(BEDROCK));
        tags.put(net.neoforged.neoforge.common.Tags.Blocks.PLAYER_WORKSTATIONS_FURNACES, holders(FURNACE, BLAST_FURNACE, SMOKER));
        BuiltInRegistries.BLOCK.bindTags(tags);
    }

    private static java.util.List<net.minecraft.core.Holder<Block>> holders(Block... blocks) {
        java.util.List<net.minecraft.core.Holder<Block>> out = new java.util.ArrayList<>();
        for (Block b : blocks) out.add(BuiltInRegistries.BLOCK.wrapAsHolder(b));
        return out;
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
