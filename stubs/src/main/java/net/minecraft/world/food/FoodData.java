// Stand-in for the host API net.minecraft.world.food.FoodData, written from the mod's calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float v) { exhaustionLevel = v; }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(foodLevel + food, 20));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel));
    }

    public void addExhaustion(float v) { exhaustionLevel = Math.min(exhaustionLevel + v, 40.0F); }

    // Exhaustion first eats saturation, then food.
    public void tickExhaustion() {
        // Drains all at once; the game takes one 4.0 step per tick and never lowers food on
        // Peaceful.
        while (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel")) {
            foodLevel = tag.getInt("foodLevel");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }

    /**
     * The game also saves and reads foodTickTimer here.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
