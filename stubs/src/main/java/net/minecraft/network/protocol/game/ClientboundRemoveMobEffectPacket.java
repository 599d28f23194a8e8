// Stand-in for the host API net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public record ClientboundRemoveMobEffectPacket(int entityId, Holder<MobEffect> effect) implements Packet<Object> {
}
