/*
 * Registers the mod's thirteen custom payloads with NeoForge's payload registrar, pairing each
 * packet's type id, stream codec and handler. The seven playToClient entries are sent by the
 * server and handled on the client; the six playToServer entries are sent by the client and
 * handled on the server. registerPayloads holds no state and only fills the registrar it gets from
 * the event.
 */
package com.pelmerio.tf2_mobs.common.net;

import com.pelmerio.tf2_mobs.client.camera.SmallMercDamageCameraPacket;
import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceSoundPacket;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.ClientboundCharginTargeChargePacket;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesDoubleJumpC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletAggroC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletMoveToBlockC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletOpenMercMenuC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectedMercActionPacket;
import com.pelmerio.tf2_mobs.common.overheal.OverhealSyncPacket;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakSyncS2CPacket;
import com.pelmerio.tf2_mobs.common.team.Tf2TeamSyncPacket;
import com.pelmerio.tf2_mobs.common.voice_commands.C2SMercVoiceCommandPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNet {

    /**
     * Passed to the registrar as the version for every payload below; client and server must agree
     * on it, so raise it when any payload's wire format changes.
     */
    private static final String PROTOCOL_VERSION = "1";

    private ModNet() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads share this one registrar and so this one version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Client-bound entries: the server sends these and the handler runs on the receiving
        // client. Each TYPE id may appear only once in this registrar.
        registrar.playToClient(
                OverhealSyncPacket.TYPE,
                OverhealSyncPacket.STREAM_CODEC,
                OverhealSyncPacket::handle
        );
        registrar.playToClient(
                Tf2TeamSyncPacket.TYPE,
                Tf2TeamSyncPacket.STREAM_CODEC,
                Tf2TeamSyncPacket::handle
        );
        // Server-bound entries: the client sends these and the handler runs on the server, with a
        // context for the sending player.
        registrar.playToServer(TabletAggroC2SPacket.TYPE, TabletAggroC2SPacket.STREAM_CODEC, TabletAggroC2SPacket::handle);
        registrar.playToServer(
                TabletMoveToBlockC2SPacket.TYPE,
                TabletMoveToBlockC2SPacket.STREAM_CODEC,
                TabletMoveToBlockC2SPacket::handle
        );
        registrar.playToServer(
                TabletOpenMercMenuC2SPacket.TYPE,
                TabletOpenMercMenuC2SPacket.STREAM_CODEC,
                TabletOpenMercMenuC2SPacket::handle
        );
        // Its handler calls the client handler directly and does not use the context.
        registrar.playToClient(
                DispenserFeedRecipientsS2CPacket.TYPE,
                DispenserFeedRecipientsS2CPacket.STREAM_CODEC,
                DispenserFeedRecipientsS2CPacket::handle
        );
        registrar.playToServer(
                TeamTabletSelectedMercActionPacket.TYPE,
                TeamTabletSelectedMercActionPacket.STREAM_CODEC,
                TeamTabletSelectedMercActionPacket::handle
        );
        registrar.playToServer(
                C2SMercVoiceCommandPacket.TYPE,
                C2SMercVoiceCommandPacket.STREAM_CODEC,
                C2SMercVoiceCommandPacket::handle
        );
        // Each remaining call registers one payload, so adding a new packet means adding one more
        // call here with its TYPE, STREAM_CODEC and handle.
        registrar.playToServer(ScoutShoesDoubleJumpC2SPacket.TYPE, ScoutShoesDoubleJumpC2SPacket.STREAM_CODEC, ScoutShoesDoubleJumpC2SPacket::handle);
        registrar.playToClient(CloakSyncS2CPacket.TYPE, CloakSyncS2CPacket.STREAM_CODEC, CloakSyncS2CPacket::handle);
        registrar.playToClient(RobotVoiceSoundPacket.TYPE, RobotVoiceSoundPacket.STREAM_CODEC, RobotVoiceSoundPacket::handle);
        registrar.playToClient(SmallMercDamageCameraPacket.TYPE, SmallMercDamageCameraPacket.STREAM_CODEC, SmallMercDamageCameraPacket::handle);
        registrar.playToClient(ClientboundCharginTargeChargePacket.TYPE, ClientboundCharginTargeChargePacket.STREAM_CODEC, ClientboundCharginTargeChargePacket::handle);
    }
}
