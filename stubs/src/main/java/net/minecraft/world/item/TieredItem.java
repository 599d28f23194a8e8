// Stand-in for the host API net.minecraft.world.item.TieredItem, written from the mod's calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }
    @Override public int getEnchantmentValue() { return tier.getEnchantmentValue(); }
    @Override public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) { return tier.getRepairIngredient().test(repair); }
}
