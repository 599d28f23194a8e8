// Stand-in for the host API net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    public static final int SLOT_INPUT = 0, SLOT_FUEL = 1, SLOT_RESULT = 2;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected int litTime, litDuration, cookingProgress, cookingTotalTime;
    private final int standardCookTime;
    private final RecipeType<AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, RecipeType<AbstractCookingRecipe> recipeType, int standardCookTime) {
        super(pos, state);
        this.recipeType = recipeType;
        this.standardCookTime = standardCookTime;
        this.cookingTotalTime = standardCookTime;
    }

    public int getContainerSize() { return items.size(); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    public int getMaxStackSize() { return 99; }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    public boolean isLit() { return litTime > 0; }
    public int getCookingProgress() { return cookingProgress; }
    public int getCookingTotalTime() { return cookingTotalTime; }
    public int getLitTime() { return litTime; }
    public void setLitTime(int ticks) { litTime = ticks; litDuration = ticks; }

    /**
     * The fuel slot is never consumed: litTime only counts down and is raised only by setLitTime,
     * unlike Minecraft, which burns a fuel item to relight the furnace when it can smelt. Recipe
     * experience is not recorded either.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity be) {
        boolean wasLit = be.isLit();
        if (be.isLit()) be.litTime--;
        ItemStack input = be.getItem(SLOT_INPUT), out = be.getItem(SLOT_RESULT);
        ItemStack result = input.isEmpty() ? ItemStack.EMPTY : level.getRecipeManager().getRecipeFor(be.recipeType, new SingleRecipeInput(input), level)
                .map(h -> { be.cookingTotalTime = h.value().getCookingTime(); return h.value().getResultItem(level.registryAccess()); }).orElse(ItemStack.EMPTY);
        boolean canBurn = !result.isEmpty() && (out.isEmpty() || ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize());
        if (be.isLit() && canBurn) {
            if (++be.cookingProgress >= be.cookingTotalTime) {
                be.cookingProgress = 0;
                if (out.isEmpty()) be.items.set(SLOT_RESULT, result.copy()); else out.grow(result.getCount());
                input.shrink(1);
            }
        } else if (be.isLit()) {
            be.cookingProgress = 0;
        } else if (be.cookingProgress > 0) {
            be.cookingProgress = Math.max(0, be.cookingProgress - 2);
        }
        if (wasLit != be.isLit() && state.hasProperty(AbstractFurnaceBlock.LIT)) {
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, be.isLit()), 3);
        }
        be.setChanged();
    }
}
