/*
 * Client-to-server payload carrying one entity network id; the handler makes the sender's selected
 * mercs attack that entity. The codec writes the id as a VarInt, and handle resolves it in the
 * sender's current level, dropping dead targets and the sender themselves. Merc UUIDs are read
 * from the selection stored on the main-hand tablet. Each UUID is searched for across every loaded
 * server level, and a merc is ordered only if it is alive, hired by the sender, in the sender's
 * level and accepts the target.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record TabletAggroC2SPacket(int targetEntityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TabletAggroC2SPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "tablet_aggro"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletAggroC2SPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletAggroC2SPacket::targetEntityId,
                    TabletAggroC2SPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TabletAggroC2SPacket pkt, IPayloadContext ctx) {
        // Only a server player can give orders; in any other context the packet is ignored.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;

        ItemStack mainHand = sp.getMainHandItem();
        // The selection is read from this stack, so the tablet must be in the main hand at the
        // moment the packet is handled, not just when it was sent.
        if (!(mainHand.getItem() instanceof TeamTabletItem)) return;

        Entity entity = sp.level().getEntity(pkt.targetEntityId());
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
        if (target == sp) return;

        // Resolve selected mercs by UUID from the tablet's stored selection.
        Set<UUID> selectedUuids = TeamTabletSelectionData.getSelectedUuids(mainHand);
        if (selectedUuids.isEmpty()) {
            return;
        }

        for (UUID uuid : selectedUuids) {
            // The search covers all levels, so a merc in another dimension can be found here but
            // is then dropped by the level check below.
            MercEntity merc = findLoadedMercByUuid(sp.server, uuid);
            if (merc == null) {
                continue;
            }
            if (!merc.isAlive() || !merc.isHiredBy(sp) || merc.level() != sp.level()) {
                continue;
            }
            // The merc's own rules decide whether it may fight this target; a refusal skips only
            // that merc, and the rest of the selection is still ordered.
            if (!merc.isValidCombatTarget(target)) {
                continue;
            }
            merc.addForcedTarget(target);
            merc.setTarget(target);
        }
    }

    @Nullable
    private static MercEntity findLoadedMercByUuid(MinecraftServer server, UUID uuid) {
        // Returns the first MercEntity with this UUID, checking levels in the server's iteration
        // order; returns null if none is loaded or if the UUID belongs to a non-merc entity.
        for (ServerLevel serverLevel : server.getAllLevels()) {
            Entity e = serverLevel.getEntity(uuid);
            if (e instanceof MercEntity merc) {
                return merc;
            }
        }
        return null;
    }
}
