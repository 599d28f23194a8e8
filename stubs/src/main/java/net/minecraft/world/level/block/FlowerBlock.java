// Stand-in for the host API net.minecraft.world.level.block.FlowerBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class FlowerBlock extends BushBlock {
    public FlowerBlock(Properties properties) { super(properties); }
}
