// Stand-in for the host API net.minecraft.world.level.block.CampfireBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private final int fireDamage;

    public CampfireBlock(int fireDamage, Properties properties) {
        super(properties);
        this.fireDamage = fireDamage;
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    public int getFireDamage() { return fireDamage; }
    /**
     * Only LIT is defined, unlike Minecraft's campfire, which also has SIGNAL_FIRE, WATERLOGGED
     * and FACING.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
