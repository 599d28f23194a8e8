/*
 * Once per second on the server, this keeps each living entity's max-health modifier in step with
 * the number of australium-trimmed pieces AustraliumTrimUtil counts on it, at 1.25 per piece. The
 * modifier is rebuilt only when that bonus differs from the current one. An entity that was at
 * full health is healed by any increase. When the maximum drops, health is clamped down to it.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.util.AustraliumTrimUtil;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class AustraliumTrimBonusHandler {

    /**
     * A fixed id lets the handler find, replace and remove its own modifier without touching other
     * max-health modifiers.
     */
    private static final ResourceLocation AUSTRALIUM_TRIM_HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "australium_trim_health_bonus");

    private AustraliumTrimBonusHandler() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        if (living.level().isClientSide) {
            return;
        }

        // Checks once every 20 ticks per entity, spread by each entity's own tick count rather
        // than all on the same tick.
        if (living.tickCount % 20 != 0) {
            return;
        }

        AttributeInstance maxHealth = living.getAttribute(Attributes.MAX_HEALTH);
        // Entities without a max-health attribute are skipped.
        if (maxHealth == null) {
            return;
        }

        int pieces = AustraliumTrimUtil.countAustraliumTrimPieces(living);
        // Four pieces give 4 * 1.25 = 5 extra max health; zero pieces give no bonus.
        double desiredBonus = pieces * 1.25D;

        AttributeModifier existing = maxHealth.getModifier(AUSTRALIUM_TRIM_HEALTH_ID);
        double currentBonus = existing != null ? existing.amount() : 0.0D;

        // An unchanged bonus does no work; because the modifier is transient and not saved, this
        // check also re-adds it after the entity is loaded again.
        if (Double.compare(currentBonus, desiredBonus) == 0) {
            return;
        }

        double oldMax = living.getMaxHealth();
        double oldHealth = living.getHealth();
        double delta = desiredBonus - currentBonus;
        // A small tolerance treats health that is a rounding error below max as full.
        boolean wasFullHealth = oldHealth >= oldMax - 1.0E-3F;

        // Removing before adding replaces the old amount; removing alone drops the bonus when no
        // pieces remain.
        maxHealth.removeModifier(AUSTRALIUM_TRIM_HEALTH_ID);

        if (desiredBonus > 0.0D) {
            maxHealth.addTransientModifier(new AttributeModifier(
                    AUSTRALIUM_TRIM_HEALTH_ID,
                    desiredBonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        // Entities at full health stay at full health when the bonus grows
        if (delta > 0.0D && wasFullHealth) {
            // Heals only the increase: going from 20 to 22.5 max at full health heals 2.5.
            living.heal((float) delta);
        }

        float newMax = living.getMaxHealth();
        // When the bonus shrinks, health above the new maximum is cut back to it.
        if (living.getHealth() > newMax) {
            living.setHealth(newMax);
        }
    }
}
