/*
 * Makes a sword whose stack counts collected heads in its custom data and turns that count into
 * health and speed multipliers. addHeads raises the count on the server and stamps both the gain
 * and the decay tick. tickCarriedStack then removes one head per interval once enough time has
 * passed since the last gain. getHeadCount feeds the two multiplier tables and the tooltip. Every
 * change goes through CustomData.update, because getData only returns a copy.
 */
package com.pelmerio.tf2_mobs.common.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.util.GeckoLibUtil;

public class EyelanderItem extends SwordItem implements GeoItem {

    /**
     * Fixed tier values: 950 uses, 3.5 attack bonus, enchantability 14, iron-tool drop rules and
     * iron-ingot repair.
     */
    private static final Tier EYELANDER_TIER = new Tier() {
        public int getUses() {
            return 950;
        }

        public float getSpeed() {
            return 1.2f;
        }

        public float getAttackDamageBonus() {
            return 3.5f;
        }

        public TagKey<net.minecraft.world.level.block.Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_IRON_TOOL;
        }

        public int getEnchantmentValue() {
            return 14;
        }

        public Ingredient getRepairIngredient() {
            return Ingredient.of(net.minecraft.world.item.Items.IRON_INGOT);
        }
    };

    public static final String TAG_HEADS = "Heads";
    public static final String TAG_LAST_HEAD_GAIN_TICK = "LastHeadGainTick";
    public static final String TAG_LAST_HEAD_DECAY_TICK = "LastHeadDecayTick";
    public static final net.minecraft.resources.ResourceLocation HEADS_HEALTH_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tf2_mobs", "eyelander_heads_health");
    public static final net.minecraft.resources.ResourceLocation HEADS_SPEED_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tf2_mobs", "eyelander_heads_speed");

    private static final long HEAD_DECAY_DELAY = 600L; // 30s
    private static final long HEAD_DECAY_INTERVAL = 200L; // 10s

    private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    public EyelanderItem(Properties properties) {
        // Durability comes from the tier's 950 uses. createAttributes adds the tier's 3.5 damage
        // bonus to the base 2 and applies -2.8 attack speed.
        super(EYELANDER_TIER, properties
                .durability(EYELANDER_TIER.getUses())
                .attributes(SwordItem.createAttributes(EYELANDER_TIER, 2, -2.8f)));
    }

    /**
     * Returns a copy of the custom data, so editing the result never changes the stack; writes
     * must go through CustomData.update.
     */
    private static CompoundTag getData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static int getHeadCount(ItemStack stack) {
        if (!(stack.getItem() instanceof EyelanderItem)) {
            return 0;
        }
        CompoundTag tag = getData(stack);
        // A missing key reads as 0, and a negative stored value is clamped to 0.
        return Math.max(0, tag.getInt(TAG_HEADS));
    }

    public static void setHeadCount(ItemStack stack, int value) {
        if (!(stack.getItem() instanceof EyelanderItem)) {
            return;
        }
        // Only the count changes; the gain and decay ticks stay as they were, so the decay timing
        // is not reset.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(TAG_HEADS, Math.max(0, value)));
    }

    public static void addHeads(ItemStack stack, LivingEntity owner, int amount) {
        if (!(stack.getItem() instanceof EyelanderItem) || amount <= 0) {
            return;
        }
        net.minecraft.world.level.Level level = owner.level();
        // Heads are only added on the server, so calls on the client have no effect.
        if (level.isClientSide) {
            return;
        }

        long now = level.getGameTime();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            int heads = Math.max(0, tag.getInt(TAG_HEADS));
            heads += amount;
            tag.putInt(TAG_HEADS, heads);
            tag.putLong(TAG_LAST_HEAD_GAIN_TICK, now);
            // Stamping the decay tick with the gain tick restarts the delay, so every new head
            // postpones decay by the full delay.
            tag.putLong(TAG_LAST_HEAD_DECAY_TICK, now);
        });
    }

    public static void addHead(ItemStack stack, LivingEntity owner) {
        addHeads(stack, owner, 1);
    }

    public static void tickCarriedStack(ItemStack stack, LivingEntity owner) {
        if (!(stack.getItem() instanceof EyelanderItem)) {
            return;
        }
        net.minecraft.world.level.Level level = owner.level();
        if (level.isClientSide) {
            return;
        }

        // The data is read from a copy; every later write goes through CustomData.update.
        CompoundTag tag = getData(stack);
        int heads = Math.max(0, tag.getInt(TAG_HEADS));
        if (heads <= 0) {
            return;
        }

        long now = level.getGameTime();
        long lastGain = tag.getLong(TAG_LAST_HEAD_GAIN_TICK);
        long lastDecay = tag.getLong(TAG_LAST_HEAD_DECAY_TICK);

        // A missing gain tick reads as 0, for example on a stack whose count came from
        // setHeadCount. The timer then starts now, and decay waits a full delay from this tick.
        if (lastGain <= 0L) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
                data.putLong(TAG_LAST_HEAD_GAIN_TICK, now);
                data.putLong(TAG_LAST_HEAD_DECAY_TICK, now);
            });
            return;
        }

        // Example: a head gained at tick 1000 means nothing decays before tick 1600.
        if (now - lastGain < HEAD_DECAY_DELAY) {
            return;
        }

        if (lastDecay <= 0L) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.putLong(TAG_LAST_HEAD_DECAY_TICK, now));
            return;
        }

        // addHeads stamped the decay tick at 1000, so at tick 1600 the gap is 600 ≥ 200 and a head
        // is lost at once; later heads go at 1800, 2000 and so on.
        if (now - lastDecay < HEAD_DECAY_INTERVAL) {
            return;
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            // The count is read again inside the update, and the result is clamped so it can't go
            // below 0.
            int current = Math.max(0, data.getInt(TAG_HEADS));
            data.putInt(TAG_HEADS, Math.max(0, current - 1));
            data.putLong(TAG_LAST_HEAD_DECAY_TICK, now);
        });
    }

    /**
     * Bands: 0–3 heads give 0.80, 4–9 give 1.00, 10–15 give 1.10, 16–21 give 1.20, 22 or more give
     * 1.30. For example, 12 heads give 1.10.
     */
    public static double getHealthMultiplier(ItemStack stack) {
        int heads = getHeadCount(stack);
        if (heads <= 3) {
            return 0.80;
        }
        if (heads <= 9) {
            return 1.00;
        }
        if (heads <= 15) {
            return 1.10;
        }
        if (heads <= 21) {
            return 1.20;
        }
        return 1.30;
    }

    /**
     * Uses the same bands as health, with values 1.00, 1.08, 1.16, 1.24 and 1.30; 12 heads give
     * 1.16.
     */
    public static double getSpeedMultiplier(ItemStack stack) {
        int heads = getHeadCount(stack);
        if (heads <= 3) {
            return 1.00;
        }
        if (heads <= 9) {
            return 1.08;
        }
        if (heads <= 15) {
            return 1.16;
        }
        if (heads <= 21) {
            return 1.24;
        }
        return 1.30;
    }

    public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) {
        // Iron ingots are accepted directly, whatever the superclass check returns.
        return repair.is(net.minecraft.world.item.Items.IRON_INGOT) || super.isValidRepairItem(toRepair, repair);
    }

    public static final float KILL_HEAL_AMOUNT = 1.0f;

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag tooltipFlag) {
        // Shows the current head count, clamped to at least 0, as a translated argument.
        tooltip.add(net.minecraft.network.chat.Component.translatable(
                "item.tf2_mobs.eyelander.heads_collected",
                getHeadCount(stack)
        ));
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
    }

    @Override
    public void createGeoRenderer(java.util.function.Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private com.pelmerio.tf2_mobs.client.render.item.EyelanderItemRenderer<EyelanderItem> renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request and then reused by this provider.
                if (renderer == null) {
                    renderer = new com.pelmerio.tf2_mobs.client.render.item.EyelanderItemRenderer<EyelanderItem>();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
