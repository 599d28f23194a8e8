/*
 * Network payload handled on the server that acts on one merc in a tablet's selected list. It can
 * either open that merc's menu or remove it from the tablet's selection. The codec writes the
 * tablet UUID, the merc UUID and the action ordinal as a var-int. handle only acts when the sender
 * is a server player whose open menu is TeamTabletMainMenu for the same tablet and who still
 * carries that tablet. REMOVE edits the tablet's selection, and OPEN opens MercBaseMenu only for a
 * merc that is alive, hired by the sender and allied with them.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Действие в списке выбранных наёмников: открыть меню наёмника, либо убрать из сохранённого набора.
 */
public record TeamTabletSelectedMercActionPacket(UUID tabletId, UUID mercId, Action action) implements CustomPacketPayload {
    /**
     * The ordinal is what goes over the wire, so reordering these constants changes what a sent
     * number means.
     */
    public enum Action {
        OPEN,
        REMOVE
    }

    public static final CustomPacketPayload.Type<TeamTabletSelectedMercActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "tablet_selected_merc_action"));

    /**
     * On decode only REMOVE's ordinal maps to REMOVE, and every other value falls back to OPEN:
     * with the current order, 1 gives REMOVE while 0 or 7 give OPEN.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TeamTabletSelectedMercActionPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            TeamTabletSelectedMercActionPacket::tabletId,
            UUIDUtil.STREAM_CODEC,
            TeamTabletSelectedMercActionPacket::mercId,
            ByteBufCodecs.VAR_INT,
            p -> p.action().ordinal(),
            (tabletId, mercId, actionOrd) -> new TeamTabletSelectedMercActionPacket(
                    tabletId,
                    mercId,
                    actionOrd == Action.REMOVE.ordinal() ? Action.REMOVE : Action.OPEN));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TeamTabletSelectedMercActionPacket packet, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sender)) {
            return;
        }
        // The action is only accepted while the tablet's main menu is open, which ties it to the
        // screen the list is shown in.
        if (!(sender.containerMenu instanceof TeamTabletMainMenu menu)) {
            return;
        }
        // The payload must name the same tablet the open menu shows, so it cannot edit a different
        // tablet's selection.
        if (!packet.tabletId().equals(menu.getTabletId())) {
            return;
        }
        ItemStack tablet = TeamTabletMainMenu.findTabletById(sender, packet.tabletId());
        if (tablet.isEmpty()) {
            return;
        }
        if (packet.action() == Action.REMOVE) {
            // REMOVE skips the merc lookup, so an offline or dead merc can still be taken off the
            // list; setChanged then flags the edited stack.
            TeamTabletSelectionData.remove(tablet, packet.mercId());
            sender.getInventory().setChanged();
            return;
        }
        MercEntity merc = TeamTabletMainMenu.findMercByUuidAcrossWorlds(sender.server, packet.mercId());
        // All four conditions must hold: present, alive, hired by the sender, and allied through
        // Tf2Teams. Otherwise the packet is dropped with no message.
        if (merc == null || !merc.isAlive() || !merc.isHiredBy(sender) || !Tf2Teams.areAllies(sender, merc)) {
            return;
        }
        // The extra data written with the menu-open request is the merc's numeric entity id, not
        // its UUID.
        sender.openMenu(
                new SimpleMenuProvider((id, inv, p) -> new MercBaseMenu(id, inv, merc), merc.getDisplayName()),
                buf -> buf.writeVarInt(merc.getId()));
    }
}
