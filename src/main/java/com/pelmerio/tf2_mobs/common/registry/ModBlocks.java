/*
 * Registers the mod's blocks through one deferred register in the "tf2_mobs" namespace: a
 * checkpoint block for each of the two teams and two ore blocks that drop experience. Each holder
 * resolves only after BLOCKS is hooked to the mod event bus and the block registry event has run.
 * Before that, calling get() on a holder fails.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.block.TeamCheckpointBlock;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private ModBlocks() {}

    /**
     * Owns every block entry below. Add a new block by calling BLOCKS.register here so that it
     * joins the same registration pass.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "tf2_mobs");

    /**
     * The supplier runs at registration time, not when the class loads. Both checkpoint entries
     * build a TeamCheckpointBlock and differ only in the Tf2Team passed in. ModCommands'
     * clear_checkpoints matches blocks against these two instances by identity.
     */
    public static final DeferredHolder<Block, Block> RED_CHECKPOINT =
            BLOCKS.register("red_checkpoint", () -> new TeamCheckpointBlock(Tf2Team.RED));

    public static final DeferredHolder<Block, Block> BLU_CHECKPOINT =
            BLOCKS.register("blu_checkpoint", () -> new TeamCheckpointBlock(Tf2Team.BLU));

    // Australium ore: like iron ore, but gives EXP
    public static final DeferredHolder<Block, Block> AUSTRALIUM_ORE =
            BLOCKS.register("australium_ore", () ->
                    new DropExperienceBlock(
                            UniformInt.of(2, 5),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)
                                    .strength(3.0f, 3.0f)
                                    .requiresCorrectToolForDrops()
                    )
            );

    // Deepslate variant of australium ore
    public static final DeferredHolder<Block, Block> DEEPSLATE_AUSTRALIUM_ORE =
            BLOCKS.register("deepslate_australium_ore", () ->
                    new DropExperienceBlock(
                            UniformInt.of(2, 5),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)
                                    .strength(4.5f, 3.0f)
                                    .requiresCorrectToolForDrops()
                    )
            );

}
