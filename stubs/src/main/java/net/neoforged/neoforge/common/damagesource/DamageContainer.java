// Stand-in for the host API net.neoforged.neoforge.common.damagesource.DamageContainer, written from the mod's calls.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/** The state of one damage application, shared by the damage events. */
public class DamageContainer {
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicks = 20;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0.0F); }
    /** Records a reduction and takes it off the new damage. */
    public void setReduction(Reduction type, float amount) { amount = Math.max(0.0F, amount); reductions.put(type, amount); newDamage -= amount; }
    public float getBlockedDamage() { return blockedDamage; }
    public float getShieldDamage() { return shieldDamage; }
    public void setBlocked(float blockedDamage, float shieldDamage) { this.blockedDamage = blockedDamage; this.shieldDamage = shieldDamage; }
    public int getPostAttackInvulnerabilityTicks() { return invulnerabilityTicks; }
    public void setPostAttackInvulnerabilityTicks(int ticks) { this.invulnerabilityTicks = ticks; }
}
