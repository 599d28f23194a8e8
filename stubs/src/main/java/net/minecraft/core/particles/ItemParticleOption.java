// Stand-in for the host API net.minecraft.core.particles.ItemParticleOption, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    /**
     * Accepts empty stacks, which the game's constructor rejects.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) { this.type = type; this.itemStack = itemStack; }

    public ItemStack getItem() { return itemStack; }
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
