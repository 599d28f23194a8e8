/*
 * Registers the team sync payload as server-to-client, binding its type and codec to the
 * client-side handler.
 */
package com.pelmerio.tf2_mobs.common.team;

import com.pelmerio.tf2_mobs.client.net.Tf2TeamSyncPacketClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Tf2TeamNetworking {
    private Tf2TeamNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads registered here are grouped under version "1"; change this string whenever the
        // packet layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                Tf2TeamSyncPacket.TYPE,
                Tf2TeamSyncPacket.STREAM_CODEC,
                Tf2TeamSyncPacketClient::handle
        );
    }
}
