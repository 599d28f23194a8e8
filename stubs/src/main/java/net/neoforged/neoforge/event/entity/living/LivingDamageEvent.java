// Stand-in for the host API net.neoforged.neoforge.event.entity.living.LivingDamageEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) { super(entity); }

    /** Before the damage is applied to health; the new damage can still be changed. */
    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() { return container; }
        public DamageSource getSource() { return container.getSource(); }
        public float getOriginalDamage() { return container.getOriginalDamage(); }
        public float getNewDamage() { return container.getNewDamage(); }
        public void setNewDamage(float newDamage) { container.setNewDamage(newDamage); }
    }

    /** After the damage was applied; the values are final. */
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float originalDamage;
        private final float newDamage;
        private final float blockedDamage;
        private final float shieldDamage;
        private final int invulnerabilityTicks;
        private final Map<DamageContainer.Reduction, Float> reductions = new EnumMap<>(DamageContainer.Reduction.class);

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.source = container.getSource();
            this.originalDamage = container.getOriginalDamage();
            this.newDamage = container.getNewDamage();
            this.blockedDamage = container.getBlockedDamage();
            this.shieldDamage = container.getShieldDamage();
            this.invulnerabilityTicks = container.getPostAttackInvulnerabilityTicks();
            for (DamageContainer.Reduction r : DamageContainer.Reduction.values()) reductions.put(r, container.getReduction(r));
        }

        public DamageSource getSource() { return source; }
        public float getOriginalDamage() { return originalDamage; }
        public float getNewDamage() { return newDamage; }
        public float getBlockedDamage() { return blockedDamage; }
        public float getShieldDamage() { return shieldDamage; }
        public int getPostAttackInvulnerabilityTicks() { return invulnerabilityTicks; }
        public float getReduction(DamageContainer.Reduction type) { return reductions.getOrDefault(type, 0.0F); }
    }
}
