// Stand-in for the host API net.minecraft.world.level.block.state.BlockState, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
    public boolean is(Block b) { return owner == b; }
    public boolean is(TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
    public boolean is(Holder<Block> h) { return h.isBound() && h.value() == owner; }

    public boolean isAir() { return owner.properties().isAir; }
    public boolean canBeReplaced() { return owner.canBeReplaced(this); }
    public boolean isSolid() { return owner.properties().solid; }
    public boolean blocksMotion() { return isSolid(); }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    public FluidState getFluidState() { return owner.getFluidState(this); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos); }
    /**
     * Returns the collision shape, unlike Minecraft, where the outline shape can differ from it.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        return !s.isEmpty() && s.toAabbs().size() == 1 && s.toAabbs().get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }
    /**
     * isFaceSturdy, isSolidRender and isRedstoneConductor all reduce to the full-cube collision
     * test here, ignoring the face and any per-block overrides Minecraft applies.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); }
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.getDestroySpeed(this, level, pos); }
    public void onPlace(net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    /**
     * Uses the default rules of Minecraft's BlockBehaviour for every block; blocks that override
     * pathfinding there, such as doors or fences, are not special-cased.
     */
    public boolean isPathfindable(PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !isCollisionShapeFullBlock(null, BlockPos.ZERO);
            case WATER -> getFluidState().is(net.minecraft.world.level.material.Fluids.WATER);
        };
    }
}
