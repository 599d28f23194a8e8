/*
 * Applies server-to-client packets on the client. Each static handler takes one decoded packet and
 * either forwards its fields to a client-side sound or camera helper, or looks up an entity by id
 * in the current client level and pushes the packet's values into it. The entity-based handlers
 * return without effect when no level is loaded or when the id does not resolve to an entity of
 * the expected type. A packet naming an entity this client has not loaded, or has already removed,
 * is therefore dropped silently.
 */
package com.pelmerio.tf2_mobs.client.net;

import com.pelmerio.tf2_mobs.client.camera.MercDamageCameraState;
import com.pelmerio.tf2_mobs.client.camera.SmallMercDamageCameraPacket;
import com.pelmerio.tf2_mobs.client.sound.robot_voice.ClientRobotVoiceSounds;
import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceSoundPacket;
import com.pelmerio.tf2_mobs.common.net.DispenserFeedRecipientsS2CPacket;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakSyncS2CPacket;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;
import com.pelmerio.tf2_mobs.common.player.cloak.PlayerCloakData;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side packet handlers.
 */
public class ClientPacketHandler {

    /**
     * Apply a cloak sync update to the matching player's cloak data.
     */
    public static void handleCloakSync(CloakSyncS2CPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        // The id may name an entity that is absent on this client or is not a player; the pattern
        // check below drops both cases.
        var e = level.getEntity(msg.playerId());
        if (!(e instanceof Player player)) {
            return;
        }

        PlayerCloakData cloak = CloakUtil.get(player);
        // All three cloak values come from the same packet, so the client copy matches one server
        // snapshot rather than a mix of updates.
        cloak.setActive(msg.active());
        cloak.setChargeTicks(msg.chargeTicks());
        cloak.setTransitionTicks(msg.transitionTicks());
    }

    public static void handleRobotVoiceSound(RobotVoiceSoundPacket msg) {
        // Every field of the packet is passed straight through; this handler does no lookup or
        // validation of its own.
        ClientRobotVoiceSounds.play(msg.entityId(), msg.soundId(), msg.source(), msg.volume(), msg.pitch(), msg.seed());
    }

    public static void handleSmallMercDamageCamera(SmallMercDamageCameraPacket msg) {
        MercDamageCameraState.trigger(msg.multiplier(), msg.durationTicks());
    }

    /** Applies a dispenser feeding-recipient snapshot to the client entity. */
    public static void handleDispenserFeedRecipients(DispenserFeedRecipientsS2CPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var entity = mc.level.getEntity(packet.dispenserId());
        if (!(entity instanceof AbstractDispenserEntity<?> dispenser)) return;
        // Copying the ids into a set collapses any duplicates in the packet to one entry, and an
        // empty id list yields an empty set that is still applied.
        Set<Integer> ids = new HashSet<>();
        for (int id : packet.recipientIds()) {
            ids.add(id);
        }
        dispenser.clientApplyFeedingRecipients(ids);
    }
}
