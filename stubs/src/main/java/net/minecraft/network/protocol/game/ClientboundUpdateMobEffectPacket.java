// Stand-in for the host API net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<Object> {
    private final int entityId;
    private final Holder<MobEffect> effect;
    private final int effectAmplifier;
    private final boolean blend;

    /**
     * Only the effect and amplifier are kept; the game's packet also carries the duration and the
     * ambient, visible and icon flags.
     */
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance, boolean blend) {
        this.entityId = entityId;
        this.effect = instance.getEffect();
        this.effectAmplifier = instance.getAmplifier();
        this.blend = blend;
    }

    public int getEntityId() { return entityId; }
    public Holder<MobEffect> getEffect() { return effect; }
    public int getEffectAmplifier() { return effectAmplifier; }
    public boolean shouldBlend() { return blend; }
}
