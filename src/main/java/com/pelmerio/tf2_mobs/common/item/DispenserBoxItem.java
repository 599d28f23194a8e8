/*
 * Places a team-coloured dispenser entity against the clicked face. A fresh box requires the
 * placer to be RED or BLU, takes the placer's team, and records the placer as owner. A packed box,
 * detected through Tf2BuildingBoxNbt, keeps its stored team, gets no owner here, and has its
 * stored entity tag attached for a pending restore. In both cases construction is started with 200
 * before the entity is added to the level, and one item is consumed only after the add succeeds
 * and only for a player not in creative. The GeckoLib members supply a lazily built item renderer
 * and register no animation controllers.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.ToolboxItemRenderer;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxTooltip;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;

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

public class DispenserBoxItem extends Item implements GeoItem {
    /**
     * GeckoLib animation state for this item, built once per item instance and returned unchanged.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DispenserBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * No controllers are registered, so GeckoLib plays no animations for this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private ToolboxItemRenderer<DispenserBoxItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and reused after that, so each
                // provider holds one instance.
                if (renderer == null) {
                    renderer = new ToolboxItemRenderer<>();
                }
                return renderer;
            }
        });
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success so the hand swings; all placement happens on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.FAIL;

        Player player = context.getPlayer();
        // A player is needed for the team lookup, ownership and creative check, so a use without a
        // player fails.
        if (player == null) return InteractionResult.FAIL;

        ItemStack stack = context.getItemInHand();
        boolean packed = Tf2BuildingBoxNbt.hasPackedData(stack);
        Tf2Team playerTeam = Tf2Teams.getTeam(player);
        // Only a fresh box needs a RED or BLU placer; a packed box can be placed by a player on
        // any team, including none.
        if (!packed && !playerTeam.isRedOrBlu()) return InteractionResult.FAIL;

        // A packed box keeps the team it was packed with; a fresh one takes the placer's team
        Tf2Team buildingTeam = packed
                ? Tf2Team.fromId(Tf2BuildingBoxNbt.getPackedTeamId(stack, Tf2Team.NONE.id))
                : playerTeam;
        // A packed box with no stored team id falls back to NONE and fails here, so it is never
        // placed without a valid team.
        if (!buildingTeam.isRedOrBlu()) return InteractionResult.FAIL;

        // Since only RED or BLU gets past the check above, every non-RED team here is BLU.
        EntityType<? extends AbstractDispenserEntity<?>> dispenserType = buildingTeam == Tf2Team.RED
                ? ModEntities.RED_DISPENSER.get()
                : ModEntities.BLU_DISPENSER.get();

        AbstractDispenserEntity<?> dispenser = dispenserType.create(serverLevel);
        if (dispenser == null) return InteractionResult.FAIL;

        // The dispenser goes into the block next to the clicked face. For example, clicking the
        // top of (10, 64, -3) gives (10, 65, -3), and the entity is placed at (10.5, 65.001,
        // -2.5).
        BlockPos placePos = context.getClickedPos().relative(context.getClickedFace());
        double x = (double) placePos.getX() + 0.5D;
        double y = (double) placePos.getY() + 0.001D;
        double z = (double) placePos.getZ() + 0.5D;
        float yaw = player.getYRot();
        dispenser.moveTo(x, y, z, yaw, 0.0F);
        // The yaw is taken from the player's facing, with pitch zero, and is also stored as the
        // dispenser's fixed spawn yaw.
        dispenser.setFixedYawAtSpawn(yaw);

        // Ownership is set only for a fresh box; a packed box gets no owner assigned in this
        // method.
        if (!packed) {
            dispenser.setOwner(player);
            dispenser.setOwnerUUID(player.getUUID());
        }
        Tf2Teams.setTeam(dispenser, buildingTeam);
        dispenser.startConstruction(200);

        // The stored entity tag is attached before the dispenser joins the level; applying it is
        // left to Tf2BuildingBoxNbt.
        if (packed) {
            CompoundTag entityTag = Tf2BuildingBoxNbt.getPackedEntityTagCopy(stack);
            Tf2BuildingBoxNbt.attachPendingRestore(dispenser, entityTag);
        }

        // If the level refuses the entity, the method fails before the stack is shrunk, so no item
        // is lost.
        if (!serverLevel.addFreshEntity(dispenser)) return InteractionResult.FAIL;

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The packed-building details are appended after the base tooltip lines.
        Tf2BuildingBoxTooltip.addPackedTooltip(stack, context, tooltip, Tf2BuildingBoxTooltip.BuildingKind.DISPENSER);
    }
}
