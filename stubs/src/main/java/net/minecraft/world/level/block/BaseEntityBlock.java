// Stand-in for the host API net.minecraft.world.level.block.BaseEntityBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) { super(properties); }
}
