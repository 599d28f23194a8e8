// Stand-in for the host API net.minecraft.world.level.block.entity.FurnaceBlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(pos, state, net.minecraft.world.item.crafting.RecipeType.SMELTING, 200); }
}
