/*
 * Drives sapper effects on the server after each entity tick. For a sapped living entity it forces
 * NoAi on when asked, deals magic damage once every 20 ticks, scatters lava particles and repeats
 * the timer sound. Once the sapped flag is cleared, it puts the mob's original NoAi back. All
 * state lives in the entity's SapperCap, which SapperHelper sets and clears.
 */
package com.pelmerio.tf2_mobs.common.sapper;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class SapperEvents {
    private SapperEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        Level level = entity.level();
        if (level.isClientSide) {
            return;
        }

        SapperCap cap = SapperCapability.get(entity);
        // This branch also handles state rebuilt on load, where aiOverridden may be true and
        // savedNoAi is false.
        if (!cap.isSapped()) {
            // Restore the mob's original AI state once the sapper is gone
            if (cap.isAiOverridden() && entity instanceof Mob mob) {
                mob.setNoAi(cap.getSavedNoAi());
                cap.setAiOverridden(false);
            }
            return;
        }

        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // Runs once per sapping; aiOverridden stops a later tick from saving the already forced
        // true value as the mob's own.
        if (cap.isDisableAi() && entity instanceof Mob mob && !cap.isAiOverridden()) {
            cap.setSavedNoAi(mob.isNoAi());
            mob.setNoAi(true);
            cap.setAiOverridden(true);
        }

        // Deal a fraction of max health once per second
        float frac = cap.getDpsFraction();
        if (frac > 0f && entity.isAlive()) {
            // The counter rises each tick and resets at 20. With frac 0.12 and 30 max health, the
            // entity takes 3.6 damage every 20 ticks, and the first hit comes 20 ticks after
            // applySapper resets the counter.
            int counter = cap.getDamageTickCounter();
            counter++;
            if (counter >= 20) {
                cap.setDamageTickCounter(0);
                float damage = entity.getMaxHealth() * frac;
                if (damage > 0f) {
                    entity.hurt(server.damageSources().magic(), damage);
                }
            } else {
                cap.setDamageTickCounter(counter);
            }
        }

        // About one tick in five spawns a lava particle at a random point inside the bounding box,
        // drifting slightly sideways and upward.
        if (server.getRandom().nextFloat() < 0.20f) {
            AABB box = entity.getBoundingBox();
            double x =
                    Mth.lerp(server.getRandom().nextDouble(), box.minX, box.maxX);
            double y =
                    Mth.lerp(server.getRandom().nextDouble(), box.minY, box.maxY);
            double z =
                    Mth.lerp(server.getRandom().nextDouble(), box.minZ, box.maxZ);
            double vx = (server.getRandom().nextDouble() - 0.5) * 0.02;
            double vy = server.getRandom().nextDouble() * 0.05;
            double vz = (server.getRandom().nextDouble() - 0.5) * 0.02;
            server.sendParticles(
                    ParticleTypes.LAVA,
                    x,
                    y,
                    z,
                    1,
                    vx,
                    vy,
                    vz,
                    0.0);
        }

        // Kept last because the early return during cooldown would otherwise skip the damage and
        // particles.
        int cooldown = cap.getSoundCooldown();
        if (cooldown > 0) {
            cap.setSoundCooldown(cooldown - 1);
            return;
        }

        if (entity.isAlive()) {
            level.playSound(
                    null,
                    entity.blockPosition(),
                    ModSounds.SAPPER_TIMER.get(),
                    SoundSource.NEUTRAL,
                    0.5f,
                    1.0f);
            // Counted down over the next 44 ticks, so the sound repeats every 45 ticks while the
            // entity lives.
            cap.setSoundCooldown(44);
        } else {
            cap.setSoundCooldown(0);
        }
    }

}
