// Stand-in for the host API net.minecraft.world.level.block.SoulFireBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class SoulFireBlock extends BaseFireBlock {
    public SoulFireBlock(Properties properties) { super(properties, 2.0F); }
}
