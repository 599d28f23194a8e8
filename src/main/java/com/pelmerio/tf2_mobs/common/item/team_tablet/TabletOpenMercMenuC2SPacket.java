/*
 * Client-to-server payload carrying an entity network id; the handler opens a management menu for
 * that entity on the sender's screen. It requires a server player holding a team tablet in the
 * main hand, and a living entity in the player's level. Team banners never open anything.
 * Sentries, dispensers and teleporters open a BuildingBaseMenu if they are allied. Any other merc
 * opens a MercBaseMenu only when it is both hired by the sender and allied. In both cases the
 * entity id is written into the extra data sent with the menu opening.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TabletOpenMercMenuC2SPacket(int mercEntityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TabletOpenMercMenuC2SPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "tablet_open_merc_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletOpenMercMenuC2SPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletOpenMercMenuC2SPacket::mercEntityId,
                    TabletOpenMercMenuC2SPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TabletOpenMercMenuC2SPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;

        ItemStack mainHand = sp.getMainHandItem();
        if (!(mainHand.getItem() instanceof TeamTabletItem)) return;

        Entity e = sp.level().getEntity(pkt.mercEntityId());
        // A stale or unknown id returns null, so the handler exits before any type check.
        if (e == null || !e.isAlive()) return;

        // Banners are rejected before the building and merc branches, so no menu opens for them.
        if (e instanceof AbstractTeamBannerEntity) {
            return;
        }

        if (e instanceof AbstractSentryEntity || e instanceof AbstractDispenserEntity || e instanceof AbstractTeleporterEntity) {
            // For buildings, being allied is enough; the hire check used for mercs is not applied.
            if (!Tf2Teams.areAllies(sp, e)) return;
            // The menu factory captures this entity instance, and the menu title is its display
            // name.
            sp.openMenu(
                    new SimpleMenuProvider((windowId, inv, player) -> new BuildingBaseMenu(windowId, inv, e), e.getDisplayName()),
                    buf -> buf.writeVarInt(e.getId())
            );
            return;
        }

        if (!(e instanceof MercEntity merc)) return;
        // Mercs must pass both checks: hired by this player and allied with them.
        if (!merc.isHiredBy(sp)) return;
        if (!Tf2Teams.areAllies(sp, merc)) return;

        sp.openMenu(
                new SimpleMenuProvider((windowId, inv, player) -> new MercBaseMenu(windowId, inv, merc), merc.getDisplayName()),
                buf -> buf.writeVarInt(merc.getId())
        );
    }
}
