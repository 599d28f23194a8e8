/*
 * Sent to clients to mirror one entity's overheal amount, encoded as a varint entity id followed
 * by a float. The handler defers its work to the client main thread through enqueueWork. It
 * resolves the id to the local player or to a living entity in the player's level, then writes the
 * amount into that entity's attachment. Ids that match nothing, or match an entity that is not
 * living, are ignored.
 */
package com.pelmerio.tf2_mobs.common.overheal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OverhealSyncPacket(int entityId, float amount) implements CustomPacketPayload {
    public static final Type<OverhealSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "overheal_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OverhealSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OverhealSyncPacket::entityId,
                    ByteBufCodecs.FLOAT,   OverhealSyncPacket::amount,
                    OverhealSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OverhealSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var player = ctx.player();
            LivingEntity target;

            // The player's own id is matched first, so the player's own overheal is updated
            // without a level lookup.
            if (player.getId() == msg.entityId()) {
                target = player;
            } else {
                Entity e = player.level().getEntity(msg.entityId());
                if (!(e instanceof LivingEntity le)) {
                    return;
                }
                target = le;
            }


            System.out.println("OVERHEAL PACKET id=" + msg.entityId() + " amount=" + msg.amount() + " self=" + ctx.player().getId());

            // set floors negative amounts at zero; the client applies no cap and simply takes the
            // server's value.
            OverhealCapability.get(target).set(msg.amount());
        });
    }

}
