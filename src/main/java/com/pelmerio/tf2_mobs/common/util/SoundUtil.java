/*
 * Plays a sound to one player only by sending the sound packet straight to that player's
 * connection at their own position, so nearby players hear nothing. A null player is ignored.
 */
package com.pelmerio.tf2_mobs.common.util;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class SoundUtil {
    private SoundUtil() {}

    public static void playTo(ServerPlayer sp, Holder<SoundEvent> sound,
                              SoundSource source, float volume, float pitch) {
        if (sp == null) return;

        sp.connection.send(new ClientboundSoundPacket(
                sound,
                source,
                sp.getX(), sp.getY(), sp.getZ(),
                volume, pitch,
                sp.getRandom().nextLong()
        ));
    }
}
