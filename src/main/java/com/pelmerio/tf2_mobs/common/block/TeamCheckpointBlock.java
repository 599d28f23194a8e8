/*
 * Each block instance has a fixed team, and each state carries an index within
 * TeamCheckpointNavigator's range. On the server, onPlace adds the position to
 * TeamCheckpointRegistry. onRemove takes it out only when another block replaces this one, so the
 * registry follows placing and breaking while index changes leave it alone. Right-click cycling
 * happens only on the server; the client just reports success.
 */
package com.pelmerio.tf2_mobs.common.block;

import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointNavigator;
import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointRegistry;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Route point for a team's mercs on their way to the enemy banner: they walk checkpoint 1, then 2,
 * and so on up to 9 (TeamCheckpointNavigator). A new checkpoint is number 1; right-clicking it
 * steps the number, from 9 back to 1.
 */
public class TeamCheckpointBlock extends Block {
    /**
     * The range is MIN_INDEX to MAX_INDEX, and cycle wraps from the top value back to the bottom
     * one.
     */
    public static final IntegerProperty INDEX =
            IntegerProperty.create("index", TeamCheckpointNavigator.MIN_INDEX, TeamCheckpointNavigator.MAX_INDEX);

    /**
     * The team is part of the block instance, not the block state, so there is one block per team.
     */
    private final Tf2Team team;

    public TeamCheckpointBlock(Tf2Team team) {
        // strength(1.0F) sets both the break time and the blast resistance to 1.
        super(BlockBehaviour.Properties.of().strength(1.0F));
        this.team = team;
        // A new block starts at the lowest index.
        registerDefaultState(stateDefinition.any().setValue(INDEX, TeamCheckpointNavigator.MIN_INDEX));
    }

    public Tf2Team getTeam() {
        return team;
    }

    public int getIndex(BlockState state) {
        return state.getValue(INDEX);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(INDEX);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide) {
            // cycle moves to the next allowed value and wraps at the end. UPDATE_ALL notifies
            // neighbours and sends the change to clients. If onPlace runs for this state change,
            // its add finds the position already in the set and changes nothing.
            level.setBlock(pos, state.cycle(INDEX), Block.UPDATE_ALL);
        }
        // On the client this gives SUCCESS, so the arm swings; on the server it gives CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a ServerLevel is recorded, so client levels never touch the registry. A placed
        // block is registered at once, without waiting for a chunk rescan.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            TeamCheckpointRegistry.add(serverLevel, pos, team);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change of index keeps the same block, so the position stays registered.
        if (level instanceof ServerLevel serverLevel && !newState.is(this)) {
            // This is the only place a checkpoint leaves the registry. The other team's checkpoint
            // block counts as another block here, and its own onPlace then registers the position
            // under that team.
            TeamCheckpointRegistry.remove(serverLevel, pos, team);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
