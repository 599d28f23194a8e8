// Stand-in for the host API net.minecraft.world.level.block.MagmaBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class MagmaBlock extends Block {
    public MagmaBlock(Properties properties) { super(properties); }
}
