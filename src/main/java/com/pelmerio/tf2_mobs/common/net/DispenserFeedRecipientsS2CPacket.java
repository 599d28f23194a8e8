/*
 * Carries a dispenser's entity id and the entity ids of its recipients from server to client,
 * written by a hand-made codec as a varint dispenser id, a varint count, then one varint per
 * recipient. On the client, handle passes the decoded packet to
 * ClientPacketHandler.handleDispenserFeedRecipients.
 */
package com.pelmerio.tf2_mobs.common.net;

import com.pelmerio.tf2_mobs.client.net.ClientPacketHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: entity ids of the recipients a dispenser feeds. */
public record DispenserFeedRecipientsS2CPacket(int dispenserId, int[] recipientIds) implements CustomPacketPayload {

    public static final Type<DispenserFeedRecipientsS2CPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "dispenser_feed_recipients"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DispenserFeedRecipientsS2CPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DispenserFeedRecipientsS2CPacket decode(RegistryFriendlyByteBuf buf) {
                    int dispenserId = buf.readVarInt();
                    int n = buf.readVarInt();
                    // A negative count decodes as an empty array instead of throwing. For example,
                    // n = -3 gives an array of length 0, and no recipient varints are read.
                    int[] ids = new int[Math.max(0, n)];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = buf.readVarInt();
                    }
                    return new DispenserFeedRecipientsS2CPacket(dispenserId, ids);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, DispenserFeedRecipientsS2CPacket pkt) {
                    buf.writeVarInt(pkt.dispenserId);
                    int[] ids = pkt.recipientIds;
                    // The count goes first so decode knows how many varints follow; zero
                    // recipients encode as just the dispenser id and a 0.
                    buf.writeVarInt(ids.length);
                    for (int id : ids) {
                        buf.writeVarInt(id);
                    }
                }
            };

    public DispenserFeedRecipientsS2CPacket {
        // A null array becomes an empty one, so encode can always read its length and writes a
        // count of 0.
        recipientIds = recipientIds == null ? new int[0] : recipientIds;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DispenserFeedRecipientsS2CPacket pkt, IPayloadContext ctx) {
        ClientPacketHandler.handleDispenserFeedRecipients(pkt);
    }
}
