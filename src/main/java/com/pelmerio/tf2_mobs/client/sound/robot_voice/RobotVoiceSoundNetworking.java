/*
 * Server side of robot voice playback. It resolves the sound's registry id and sends a
 * RobotVoiceSoundPacket, carrying the entity id and a random seed from the entity, to each player
 * in the same level near the entity.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RobotVoiceSoundNetworking {
    private static final double VOICE_RANGE = 20.0;

    private RobotVoiceSoundNetworking() {
    }

    /**
     * Sends robot voice playback to players within VOICE_RANGE blocks of the entity.
     */
    public static void playFromEntity(MercEntity entity, SoundEvent sound, SoundSource source, float volume,
                                      float pitch) {
        // Calls made on a client level return without sending anything.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        ResourceLocation soundId = BuiltInRegistries.SOUND_EVENT.getKey(sound);

        if (soundId == null) {
            return;
        }

        // Built once before the loop, so every recipient gets the same seed.
        RobotVoiceSoundPacket packet = new RobotVoiceSoundPacket(entity.getId(), soundId, source, volume, pitch,
                entity.getRandom().nextLong());

        // Distances are compared squared: 20 blocks gives 400, and a player exactly 20 blocks away
        // still receives the packet.
        double rangeSqr = VOICE_RANGE * VOICE_RANGE;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) > rangeSqr) {
                continue;
            }

            PacketDistributor.sendToPlayer(player, packet);
        }
    }
}
