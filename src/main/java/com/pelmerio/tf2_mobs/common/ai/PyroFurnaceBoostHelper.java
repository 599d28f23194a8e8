/*
 * Adds smelting progress to lit furnace-type blocks by running the block entity's own server tick
 * several extra times within one call. isBoostable gates on the furnace workstation tag and a true
 * LIT property. canCurrentlySmelt looks up the cooking recipe that matches the block entity's kind
 * for the input slot and checks that the output slot can take the result. addExtraProgress repeats
 * serverTick and re-reads the block state and block entity after each pass.
 */
package com.pelmerio.tf2_mobs.common.ai;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Speeds up lit vanilla furnaces, blast furnaces and smokers by extra ticks.
 *
 * Calls the furnace block entity's own serverTick method, so the normal
 * smelting, fuel, recipe and result rules still apply.
 */
public final class PyroFurnaceBoostHelper {

    private PyroFurnaceBoostHelper() {
    }

    /**
     * Both the furnace tag and a LIT property are required; a tagged block without LIT returns
     * false here instead of reaching getValue. The block entity is only null-checked.
     */
    public static boolean isBoostable(BlockState state, AbstractFurnaceBlockEntity be) {
        if (state == null || be == null) {
            return false;
        }
        if (!state.is(Tags.Blocks.PLAYER_WORKSTATIONS_FURNACES)) {
            return false;
        }
        if (!state.hasProperty(AbstractFurnaceBlock.LIT)) {
            return false;
        }
        return state.getValue(AbstractFurnaceBlock.LIT);
    }

    /**
     * True when the furnace has a real recipe/output target for its current input.
     * Empty furnaces do not count.
     */
    public static boolean canCurrentlySmelt(Level level, AbstractFurnaceBlockEntity be) {
        if (level == null || be == null) {
            return false;
        }

        // In the furnace container layout slot 0 holds the input and slot 2 the result.
        ItemStack input = be.getItem(0);
        if (input.isEmpty()) {
            return false;
        }

        // A furnace subclass other than the three known kinds maps to null and counts as unable to
        // smelt.
        RecipeType<? extends AbstractCookingRecipe> type = recipeTypeFor(be);
        if (type == null) {
            return false;
        }

        RecipeManager recipeManager = level.getRecipeManager();
        var recipeInput = new SingleRecipeInput(input);
        Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipeOpt = recipeManager.getRecipeFor(type, recipeInput, level);
        if (recipeOpt.isEmpty()) {
            return false;
        }

        ItemStack recipeResult = recipeOpt.get().value().getResultItem(level.registryAccess());
        if (recipeResult.isEmpty()) {
            return false;
        }

        // An empty output slot always accepts. Otherwise the result must match the item and its
        // components, and the combined count must fit both the container limit and the item's own
        // stack size: 63 + 1 = 64 passes, 64 + 1 = 65 fails.
        ItemStack output = be.getItem(2);
        if (output.isEmpty()) {
            return true;
        }
        if (!ItemStack.isSameItemSameComponents(output, recipeResult)) {
            return false;
        }

        int resultCount = output.getCount() + recipeResult.getCount();
        return resultCount <= be.getMaxStackSize()
                && resultCount <= output.getMaxStackSize();
    }

    @Nullable
    private static RecipeType<? extends AbstractCookingRecipe> recipeTypeFor(AbstractFurnaceBlockEntity be) {
        if (be instanceof BlastFurnaceBlockEntity) {
            return RecipeType.BLASTING;
        }
        if (be instanceof SmokerBlockEntity) {
            return RecipeType.SMOKING;
        }
        if (be instanceof FurnaceBlockEntity) {
            return RecipeType.SMELTING;
        }
        return null;
    }

    public static void addExtraProgress(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity be, int extraTicks) {
        if (level == null || level.isClientSide) {
            return;
        }
        if (pos == null || state == null || be == null) {
            return;
        }
        if (!isBoostable(state, be)) {
            return;
        }

        // Negative requests clamp to zero passes; extraTicks = 5 gives at most five passes.
        int ticks = Math.max(0, extraTicks);
        for (int i = 0; i < ticks; i++) {
            if (be instanceof FurnaceBlockEntity furnace) {
                FurnaceBlockEntity.serverTick(level, pos, state, furnace);
            } else if (be instanceof BlastFurnaceBlockEntity blast) {
                BlastFurnaceBlockEntity.serverTick(level, pos, state, blast);
            } else if (be instanceof SmokerBlockEntity smoker) {
                SmokerBlockEntity.serverTick(level, pos, state, smoker);
            } else {
                // Any other furnace subclass is left unticked.
                return;
            }

            // A tick can change the block, for example switching LIT off when fuel runs out. So
            // the state and block entity are re-read before the next pass, and the loop stops once
            // the block is no longer a lit furnace instead of ticking with stale data.
            BlockState now = level.getBlockState(pos);
            if (!(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity nowBe) || !isBoostable(now, nowBe)) {
                break;
            }
            state = now;
            be = nowBe;
        }
    }
}
