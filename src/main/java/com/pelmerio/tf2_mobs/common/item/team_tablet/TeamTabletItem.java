/*
 * Item that lets a player manage hired mercs: a right-click on a merc toggles it in the stack's
 * selection, and sneaking or riding opens the tablet's main menu. use first forces a team choice,
 * opening TeamSelectMenu for a player whose team is NONE. It then picks the living entity in the
 * player's line of sight within 64 blocks, ignoring blocks. Sneaking or riding opens the main menu
 * unless that entity is an owned merc. A plain use toggles a hired merc, excluding buildings and
 * banners, and plays a click sound. interactLivingEntity toggles a merc the item is used on
 * directly. A random tablet id is stored in the stack's custom data the first time it is needed
 * and passed to the main menu.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.menu.TeamSelectMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class TeamTabletItem extends Item {
    /**
     * Key in the stack's CUSTOM_DATA compound that holds the tablet's UUID.
     */
    private static final String TAG_TABLET_ID = "TabletId";

    public TeamTabletItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        // The copy keeps the stack's components, including its custom data and tablet id, so the
        // tablet left in the crafting grid is the same tablet, reduced to one item.
        ItemStack remaining = stack.copy();
        remaining.setCount(1);
        return remaining;
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Forced team selection: if the player has not chosen a team, open the team-select menu on right-click.
        if (Tf2Teams.getTeam(player) == Tf2Team.NONE) {
            // The client only reports success; the server decides what opens.
            if (level.isClientSide) {
                return InteractionResultHolder.success(stack);
            }
            if (player instanceof ServerPlayer sp) {
                player.stopUsingItem();
                sp.openMenu(new SimpleMenuProvider(
                        (windowId, inv, p) -> new TeamSelectMenu(windowId, inv),
                        Component.translatable("gui.tf2_mobs.choose_team")));
                return InteractionResultHolder.consume(stack);
            }
            // Reached only on the server side when the player is not a ServerPlayer, so nothing
            // opens.
            return InteractionResultHolder.pass(stack);
        }

        // Sneaking or riding opens the tablet GUI, unless an owned merc is targeted.
        boolean forceGui = player.isShiftKeyDown() || player.isPassenger();
        if (forceGui) {
            // The same 64-block pick is repeated below for selection, so the GUI and selection
            // paths agree on which entity is targeted.
            LivingEntity hit = TeamTabletTargeting.pickLivingEntityIgnoringBlocks(player, 64.0);
            if (TeamTabletTargeting.isOwnedMerc(player, hit)) {
                // Returning PASS here keeps the menu from opening when a sneaking or riding player
                // aims at their own merc.
                return InteractionResultHolder.pass(stack);
            }

            if (level.isClientSide) {
                player.stopUsingItem();
                return InteractionResultHolder.consume(stack);
            }

            if (player instanceof ServerPlayer sp) {
                player.stopUsingItem();
                // The id is created and written to the stack before the menu opens, then sent as
                // extra data, so the server and client menus get the same UUID.
                UUID tabletId = getOrCreateTabletId(stack);
                sp.openMenu(
                        new SimpleMenuProvider(
                                (windowId, inv, p) -> new TeamTabletMainMenu(windowId, inv, tabletId),
                                Component.translatable("gui.tf2_mobs.team_tablet")),
                        buf -> buf.writeUUID(tabletId));
                return InteractionResultHolder.consume(stack);
            }
        }

        // Sneaking while aiming at an owned merc falls through to normal behavior.
        if (player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        // The client returns success without picking an entity; the pick and the toggle happen
        // only on the server.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        LivingEntity hit = TeamTabletTargeting.pickLivingEntityIgnoringBlocks(player, 64.0);
        if (hit instanceof MercEntity merc) {
            // Buildings and banners are never added to the selection on this path.
            if (merc instanceof AbstractSentryEntity
                    || merc instanceof AbstractTeleporterEntity
                    || merc instanceof AbstractDispenserEntity
                    || merc instanceof AbstractTeamBannerEntity) {
                return InteractionResultHolder.pass(stack);
            }
            if (!merc.isAlive() || !merc.isHiredBy(player)) {
                return InteractionResultHolder.pass(stack);
            }
            // toggle returns true when the merc is now selected. That plays the ON click at pitch
            // 1.6; deselecting plays the OFF click at pitch 1.45.
            boolean nowSelected = TeamTabletSelectionData.toggle(stack, merc.getUUID(), merc.getName().getString());
            // The stack's data was changed in place, so the inventory is marked changed.
            player.getInventory().setChanged();
            // A null player in a server-side playSound sends the sound to all nearby players, the
            // user included.
            player.level().playSound(
                    null,
                    player.blockPosition(),
                    nowSelected ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                    SoundSource.PLAYERS,
                    0.6F,
                    nowSelected ? 1.6F : 1.45F);
            return InteractionResultHolder.consume(stack);
        }

        return InteractionResultHolder.pass(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        // The client returns SUCCESS before the team and hire checks, so those checks run only on
        // the server.
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (Tf2Teams.getTeam(player) == Tf2Team.NONE) {
            return InteractionResult.PASS;
        }

        if (!(target instanceof MercEntity merc) || !merc.isAlive() || !merc.isHiredBy(player)) {
            return InteractionResult.PASS;
        }

        // This toggle plays no sound, unlike the one in use.
        TeamTabletSelectionData.toggle(stack, merc.getUUID(), merc.getName().getString());
        player.getInventory().setChanged();
        return InteractionResult.CONSUME;
    }

    /**
     * Reads a copy of the custom data and returns the stored id if one exists. Otherwise it writes
     * a new random UUID into the stack, so later calls on the same stack return that id.
     */
    public static UUID getOrCreateTabletId(ItemStack stack) {
        CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = custom.copyTag();
        if (tag.hasUUID(TAG_TABLET_ID)) {
            return tag.getUUID(TAG_TABLET_ID);
        }

        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putUUID(TAG_TABLET_ID, id));
        return id;
    }
}
