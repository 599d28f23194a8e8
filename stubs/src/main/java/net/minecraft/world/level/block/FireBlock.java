// Stand-in for the host API net.minecraft.world.level.block.FireBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) { super(properties, 1.0F); }
}
