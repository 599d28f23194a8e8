// Stand-in for the host API net.minecraft.world.damagesource.DamageType, written from the mod's calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
}
