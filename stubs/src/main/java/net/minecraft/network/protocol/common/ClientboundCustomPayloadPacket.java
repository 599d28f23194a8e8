// Stand-in for the host API net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload sent to a client, as its connection keeps it. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
