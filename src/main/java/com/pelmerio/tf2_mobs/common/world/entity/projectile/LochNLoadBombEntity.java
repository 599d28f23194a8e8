/*
 * Provides a pipe bomb variant whose block hits make it shatter and vanish instead of using the
 * parent's block handling. It overrides tuning hooks read by PipeBombEntity: blast radius,
 * building damage bonus, explosion sound and particle values. Its factories set the bomb up
 * through initPipe before adding it to the level.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LochNLoadBombEntity extends PipeBombEntity {

    // ===== Blast radius tuning =====

    /**
     * Loch-n-Load explosion radius, measured in Minecraft blocks.
     */
    public static final double LOCH_N_LOAD_EXPLOSION_RADIUS = 2.25;

    /**
     * Loch-n-Load deals +20% damage to buildings (sentries, dispensers
     * and teleporters).
     */
    public static final double BUILDING_DAMAGE_MULTIPLIER = 1.2;

    // ===== Construction / factory =====

    public LochNLoadBombEntity(EntityType<? extends LochNLoadBombEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Spawns a Loch-n-Load bomb with crit/mini-crit/no-crit explosion state.
     */
    public static LochNLoadBombEntity lochNLoadBombLaunch(
            Level level,
            EntityType<LochNLoadBombEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            float speed,
            float spread,
            Tf2CritType critType) {
        LochNLoadBombEntity bomb = new LochNLoadBombEntity(type, level);
        // initPipe from the parent sets owner, position, heading, speed, spread and crit state
        // before the bomb is spawned.
        bomb.initPipe(owner, from, dir, speed, spread, critType);
        level.addFreshEntity(bomb);
        return bomb;
    }

    public static LochNLoadBombEntity lochNLoadBombLaunch(
            Level level,
            EntityType<LochNLoadBombEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            float speed,
            float spread,
            boolean crit) {
        // A boolean crit maps only to CRIT or NONE; mini-crits need the Tf2CritType overload.
        return lochNLoadBombLaunch(level, type, owner, from, dir, speed, spread,
                crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    // ===== Impact behavior =====

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Shattering and removal happen only on the server.
        if (this.level().isClientSide) {
            return;
        }

        // The parent's block-hit handling is not called, so a block hit only plays the shatter
        // effects and removes the bomb.
        shatterOnBlock(hit);
        discard();
    }

    // ===== Explosion tuning =====

    @Override
    protected double explosionRadius() {
        return LOCH_N_LOAD_EXPLOSION_RADIUS;
    }

    /**
     * Boosts base explosion damage against sentries, dispensers and teleporters.
     */
    @Override
    protected float modifyBaseExplosionDamage(LivingEntity target, float baseDamage) {
        if (isBuildingTarget(target)) {
            // For example, a sentry hit for 60 base damage takes 60 × 1.2 = 72.
            return (float) (baseDamage * BUILDING_DAMAGE_MULTIPLIER);
        }
        return baseDamage;
    }

    // ===== VFX / SFX tuning =====

    @Override
    protected float explosionSoundVolume() {
        return 1.65f;
    }

    @Override
    protected float explosionSoundPitch() {
        return 1.12f;
    }

    @Override
    protected int explosionParticleCount() {
        return 8;
    }

    @Override
    protected boolean useExplosionEmitterParticle() {
        return false;
    }

    @Override
    protected int critExplosionParticleCount() {
        return 14;
    }

    @Override
    protected float critExplosionParticleScale() {
        return 0.85f;
    }

    @Override
    protected double critExplosionParticleSpreadXZ() {
        return 0.30;
    }

    @Override
    protected double critExplosionParticleSpreadY() {
        return 0.25;
    }

    // ===== Helpers =====

    private boolean isBuildingTarget(LivingEntity target) {
        // Sentries, dispensers and teleporters count as buildings, matched by type.
        return target instanceof SentryLike
                || target instanceof DispenserLike
                || target instanceof AbstractTeleporterEntity;
    }

    private void shatterOnBlock(BlockHitResult hit) {
        Vec3 center = hit.getLocation();

        // A quiet break sound (volume 0.1) plays with a random pitch between 0.85 and 1.10.
        level().playSound(null, center.x, center.y, center.z,
                SoundEvents.ITEM_BREAK, SoundSource.NEUTRAL,
                0.10f, 0.85f + random.nextFloat() * 0.25f);

        // sendParticles exists only on ServerLevel, so other levels get the sound without
        // particles.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ItemParticleOption particle = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.IRON_INGOT));
        // Sends 24 iron-ingot item particles scattered within 0.18 blocks on each axis, at speed
        // 0.08.
        serverLevel.sendParticles(
                particle,
                center.x, center.y, center.z,
                24,
                0.18, 0.18, 0.18,
                0.08);
    }
}
