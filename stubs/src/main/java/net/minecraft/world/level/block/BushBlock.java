// Stand-in for the host API net.minecraft.world.level.block.BushBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) { super(properties); }
}
