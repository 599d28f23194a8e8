/*
 * Using this item on a block face spawns a RED or BLU sentry entity in the next block, starts its
 * construction and makes the user its owner. Placement only happens on the server. A packed stack
 * (Tf2BuildingBoxNbt) takes its team from stored data and passes its saved entity tag to the new
 * sentry for restoring. An unpacked stack needs the user to be on RED or BLU. GeckoLib supplies
 * the model through a cached ToolboxItemRenderer, and the tooltip adds any packed details.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.ToolboxItemRenderer;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxTooltip;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Right-click to place a RED / BLU sentry construction entity.
 */
public class SentryBoxItem extends Item implements GeoItem {

    /**
     * GeckoLib animation state for this item.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SentryBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    // === Inventory / Hand Renderer ===
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private ToolboxItemRenderer<SentryBoxItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and then reused.
                if (renderer == null) renderer = new ToolboxItemRenderer<>();
                return renderer;
            }
        });
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            // The client reports success so the hand swings, while the server does the real
            // placement.
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        boolean packed = Tf2BuildingBoxNbt.hasPackedData(stack);
        Tf2Team placeTeam = Tf2Teams.getTeam(player);
        // An unpacked box takes the player's team, so a player outside RED and BLU cannot place
        // it.
        if (!packed && !placeTeam.isRedOrBlu()) {
            return InteractionResult.FAIL;
        }
        // A packed box with no stored team id falls back to NONE, which is then rejected just
        // below.
        Tf2Team builtTeam = packed ? Tf2Team.fromId(Tf2BuildingBoxNbt.getPackedTeamId(stack, Tf2Team.NONE.id)) : placeTeam;
        if (!builtTeam.isRedOrBlu()) {
            return InteractionResult.FAIL;
        }

        // Only RED or BLU reach this point, so any team other than RED here means BLU.
        EntityType<? extends AbstractSentryEntity> type =
                builtTeam == Tf2Team.RED ? ModEntities.RED_SENTRY.get() : ModEntities.BLU_SENTRY.get();

        AbstractSentryEntity sentry = type.create(serverLevel);
        if (sentry == null) return InteractionResult.FAIL;

        BlockPos clicked = context.getClickedPos();
        // The sentry goes in the block beside the clicked face; +0.5 centres it and +0.001 lifts
        // it just above the floor.
        BlockPos placePos = clicked.relative(context.getClickedFace());
        double x = placePos.getX() + 0.5;
        double y = placePos.getY() + 0.001;
        double z = placePos.getZ() + 0.5;
        float yaw = player.getYRot();
        // A crouching player gets a sentry that faces back toward them.
        if (player.isCrouching()) yaw += 180.0f;
        sentry.moveTo(x, y, z, yaw, 0.0f);
        sentry.setCenterYawAtSpawn(yaw);

        sentry.setOwner(player);
        sentry.setOwnerUUID(player.getUUID());
        Tf2Teams.setTeam(sentry, builtTeam);
        sentry.startConstruction(160);

        if (packed) {
            CompoundTag tag = Tf2BuildingBoxNbt.getPackedEntityTagCopy(stack);
            // The restore data is attached before the entity is added to the world.
            Tf2BuildingBoxNbt.attachPendingRestore(sentry, tag);
        }

        if (!serverLevel.addFreshEntity(sentry)) {
            return InteractionResult.FAIL;
        }
        // The stack shrinks only after the spawn succeeds, and never in creative (instabuild)
        // mode.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        Tf2BuildingBoxTooltip.addPackedTooltip(stack, context, tooltipComponents, Tf2BuildingBoxTooltip.BuildingKind.SENTRY);
    }
}
