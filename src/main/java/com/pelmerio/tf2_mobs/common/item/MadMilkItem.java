/*
 * Throwable milk bottle item: on use, the server launches a ThrownMadMilk from the player's eyes
 * along the view, and the held stack loses one bottle outside creative mode. The GeckoLib hooks
 * supply an animation cache and a lazily made MadMilkRenderer for the item. Client and server both
 * run use, but only the server adds the projectile, while both sides shrink their copy of the
 * stack so the hand swings and the count updates at once.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.MadMilkRenderer;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.ThrownMadMilk;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Bottle thrown at enemies; it splashes on impact (ThrownMadMilk). Used up unless the thrower is
 * in creative mode.
 */
public class MadMilkItem extends Item implements GeoItem {
    /**
     * Shared by every stack, since the item itself is a single instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MadMilkItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Thrown like a snowball: from the eyes along the view, speed 1.5 and 1 degree of spread.
        if (!level.isClientSide) {
            // ThrownMadMilk takes the level before the thrower, the reverse of ThrownJarate's
            // argument order.
            ThrownMadMilk projectile = new ThrownMadMilk(ModEntities.THROWN_MAD_MILK.get(), level, player);
            // A zero pitch offset means the bottle follows the view pitch with no extra lift.
            projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            level.addFreshEntity(projectile);
        }
        // Outside the server block on purpose: the client's stack count drops without waiting for
        // the server.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Gives SUCCESS on the client, which swings the hand, and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Left empty, so no animation plays on the bottle model.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private MadMilkRenderer<MadMilkItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first draw, not when the provider is registered.
                if (renderer == null) {
                    renderer = new MadMilkRenderer<>();
                }
                return renderer;
            }
        });
    }
}
