// Stand-in for the host API net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public Properties properties() { return properties; }
    public float getExplosionResistance() { return explosionResistance; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    /**
     * Collision is a full cube whenever hasCollision is set, unlike Minecraft, which uses each
     * block's own shape, so partial blocks such as snow layers or campfires collide as whole cubes
     * here.
     */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision ? Shapes.block() : Shapes.empty();
    }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }
    protected float getDestroySpeed(BlockState state, BlockGetter level, BlockPos pos) { return properties.destroyTime; }

    public static class Properties {
        /**
         * solid starts true and is cleared only by noCollission or forceSolidOff, unlike
         * Minecraft, which works solidity out from the block's shape unless forced.
         */
        boolean hasCollision = true, replaceable, isAir, requiresCorrectToolForDrops, solid = true, liquid;
        float destroyTime, explosionResistance;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour b) {
            Properties s = b.properties, p = new Properties();
            p.hasCollision = s.hasCollision; p.replaceable = s.replaceable; p.isAir = s.isAir;
            p.requiresCorrectToolForDrops = s.requiresCorrectToolForDrops; p.solid = s.solid; p.liquid = s.liquid;
            p.destroyTime = s.destroyTime; p.explosionResistance = s.explosionResistance;
            return p;
        }

        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0.0F, resist); return this; }
        public Properties strength(float v) { return strength(v, v); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties noCollission() { hasCollision = false; solid = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return noCollission().replaceable(); }
        public Properties liquid() { liquid = true; return noCollission().replaceable(); }
        public Properties forceSolidOff() { solid = false; return this; }
    }
}
