/*
 * Server-side event handlers give a living entity wearing a SaxtonHatItem helmet a speed bonus
 * that grows as its health drops. They also let a sneaking player who falls at least ten blocks
 * turn the landing into an area slam. The tick handler works out a step count every tick but
 * changes the movement-speed attribute only when that count differs from the one saved in the
 * entity's persistent data. The fall handler checks hat, distance, sneaking and item cooldown in
 * that order, runs the slam, cancels the fall damage, and only then starts the cooldown.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class SaxtonHatEvents {
    private SaxtonHatEvents() {}

    /**
     * A single fixed modifier id lets the tick handler remove the previous bonus before adding a
     * new one, so bonuses never stack.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "saxton_hat_speed");
    /**
     * Persistent-data key for the step count last applied; a missing key reads as 0, which matches
     * having no modifier.
     */
    private static final String TAG_LAST_SPEED_STEPS = "tf2_mobs_saxton_hat_speed_steps";

    /** Minimum fall distance needed to trigger the slam. */
    private static final double SLAM_MIN_FALL_DISTANCE = 10.0D;

    /**
     * 400 ticks at 20 ticks per second.
     */
    private static final int SLAM_COOLDOWN_TICKS = 400; // 20 seconds cooldown

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.LivingEntity living)) return;
        if (living.level().isClientSide) return;

        // Check if wearing a Saxton Hat
        ItemStack helmet = living.getItemBySlot(EquipmentSlot.HEAD);
        // Without the hat, newSteps stays 0, so taking the hat off clears any bonus on the next
        // tick.
        boolean hasHat = helmet.getItem() instanceof SaxtonHatItem;

        var attr = living.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;

        int lastSteps = living.getPersistentData().getInt(TAG_LAST_SPEED_STEPS);
        int newSteps = 0;
        if (hasHat) {
            float max = living.getMaxHealth();
            if (max > 0.0f) {
                float lostFraction = (max - living.getHealth()) / max;
                // Each full 20% of max health lost adds one step, capped at 4. Example: max 20 and
                // health 9 give lostFraction 0.55, floor(2.75) = 2 steps; health 0 gives
                // floor(5.0) = 5, clamped to 4.
                newSteps = Mth.clamp((int) Math.floor(lostFraction / 0.2f), 0, 4);
            }
        }

        // Returning early when the count is unchanged keeps the attribute from being rebuilt on
        // every tick.
        if (lastSteps == newSteps) return;

        // Remove existing modifier then apply new stepwise bonus.
        attr.removeModifier(SPEED_ID);
        if (newSteps > 0) {
            // ADD_MULTIPLIED_BASE adds 10% of base speed per step, so the bonus ranges from +10%
            // to +40%.
            attr.addTransientModifier(new AttributeModifier(
                    SPEED_ID,
                    0.10d * newSteps,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            ));
        }
        // Saved only after the attribute is updated, so the stored count always names the modifier
        // now in place.
        living.getPersistentData().putInt(TAG_LAST_SPEED_STEPS, newSteps);
    }

    /* --------------------------- Fall damage slam --------------------------- */

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;

        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof SaxtonHatItem hatItem)) return;

        double fall = event.getDistance(); // in blocks
        // Falls shorter than 10 blocks return here and take normal fall damage.
        if (fall < SLAM_MIN_FALL_DISTANCE) return;
        // Must be sneaking to slam
        if (!player.isShiftKeyDown()) return;

        // Check cooldown
        if (player.getCooldowns().isOnCooldown(hatItem)) return;

        // Trigger the slam and cancel the built-in fall damage
        doPlayerSlam(player);

        // The slam has already run at this point; cancelling, zeroing the multiplier and resetting
        // fall distance together make sure the landing itself deals no damage.
        event.setCanceled(true);
        event.setDamageMultiplier(0.0f);
        player.resetFallDistance();

        // Start a 20s cooldown for the hat (uses Cooldowns)
        player.getCooldowns().addCooldown(hatItem, SLAM_COOLDOWN_TICKS);
    }

    private static void doPlayerSlam(Player player) {
        Level level = player.level();

        // === Big landing impact (server-driven) ===
        // Loud impact sound at the player's feet.
        level.playSound(null, player.blockPosition(), ModSounds.FALL_DAMAGE.get(), SoundSource.PLAYERS, 2.0f, 1.1f);

        Vec3 center = player.position();

        // Huge radius AoE
        double radius = 6.0;
        double halfY = 2.5;
        // The area is an axis-aligned box 12 blocks across in x and z and 5 blocks tall, centred
        // on the player, so its corners reach farther than 6 blocks.
        AABB box = new AABB(
                center.x - radius, center.y - halfY, center.z - radius,
                center.x + radius, center.y + halfY, center.z + radius
        );

        // Strong damage + knockback to flatten nearby enemies.
        float damage = 12.0f;
        // Damage is credited to the player as a player attack.
        DamageSource dmg = level.damageSources().playerAttack(player);

        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != player);
        for (LivingEntity t : targets) {
            int oldInv = t.invulnerableTime;
            // Clearing the invulnerability window lets the hit land on targets that were hurt a
            // moment ago.
            t.invulnerableTime = 0;
            boolean applied = t.hurt(dmg, damage);
            // If the hit did not land, restore the previous invulnerability and skip knockback.
            if (!applied) {
                t.invulnerableTime = oldInv;
                continue;
            }

            // Radial knockback + upward pop
            Vec3 away = t.position().subtract(center);
            double dx = away.x;
            double dz = away.z;
            double d2 = dx * dx + dz * dz;
            // A target standing almost exactly at the centre has no horizontal direction, so a
            // random one is taken from the square [-1,1] x [-1,1].
            if (d2 < 1.0e-6) {
                dx = player.getRandom().nextDouble() * 2.0 - 1.0;
                dz = player.getRandom().nextDouble() * 2.0 - 1.0;
                d2 = dx * dx + dz * dz;
            }
            // Normalising makes the horizontal push 1.55 at any distance. Example: dx=3 and dz=4
            // give d2=25 and inv=0.2, so x gains 0.93 and z gains 1.24.
            double inv = 1.0 / Math.sqrt(d2);
            double kbFlat = 1.55;
            double kbUp = 1.10;
            Vec3 motion = t.getDeltaMovement();
            // Vertical speed is raised to at least 1.10, but a target already moving up faster
            // keeps its own speed.
            t.setDeltaMovement(motion.x + dx * inv * kbFlat, Math.max(motion.y, kbUp), motion.z + dz * inv * kbFlat);
            // Both flags are set, as vanilla knockback does, so the new velocity takes effect
            // instead of being dropped.
            t.hasImpulse = true;
            t.hurtMarked = true;
        }

        // === Particle impact effect (server -> clients) ===
        if (level instanceof ServerLevel serverLevel) {
            double footY = player.getBoundingBox().minY;
            // Ground flash + a big expanding ring of cloud puffs.
            serverLevel.sendParticles(ParticleTypes.FLASH, center.x, footY - 0.5, center.z, 1, 0, 0, 0, 0.0);
            int ring = 50;
            double ry = footY + 0.5;
            for (int i = 0; i < ring; i++) {
                double ang = (Math.PI * 2.0) * (i / (double) ring);
                double dx = Math.cos(ang);
                double dz = Math.sin(ang);
                double ox = center.x + dx * 0.2;
                double oy = ry;
                double oz = center.z + dz * 0.2;
                // With a count of 0, the dx/dy/dz arguments act as a direction scaled by speed
                // 0.8. The 50 puffs, spaced 7.2 degrees apart, start 0.2 blocks from the centre
                // and drift outward.
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, ox, oy, oz, 0, dx * 0.45, 0.0, dz * 0.45, 0.8);
            }
        }
    }
}
