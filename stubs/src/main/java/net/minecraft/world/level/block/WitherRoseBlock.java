// Stand-in for the host API net.minecraft.world.level.block.WitherRoseBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class WitherRoseBlock extends FlowerBlock {
    public WitherRoseBlock(Properties properties) { super(properties); }
}
