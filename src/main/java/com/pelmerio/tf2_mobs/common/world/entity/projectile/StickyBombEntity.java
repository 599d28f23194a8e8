/*
 * A sticky-bomb projectile that flies with arrow physics, ignores entities, and pins itself to the
 * first block it hits. Its crit type and team colour live in synced entity data so clients can
 * draw a coloured crit trail. On the server, each tick registers it once with the per-level
 * StickyManager and caches the owner's team. Once armed, it scans a small box off its stuck face
 * for enemies and asks the manager to detonate all of the owner's bombs. Detonation plays a sound,
 * sends particles, and deals distance-scaled, crit-resolved blast damage and knockback; save and
 * load restore the pinned state.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.ai.StickyManager;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DemomanLike;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class StickyBombEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {
    /**
     * Used twice: to inflate the search box around the bomb and as the squared-distance cutoff
     * that filters victims.
     */
    public static final double EXPLOSION_RADIUS = 3.4;
    public static final float MAX_DAMAGE = 14.0F;
    public static final double KNOCKBACK_BASE = 1.35;

    /**
     * Compared with tickCount in isArmed, so a bomb can trigger or detonate only from its 16th
     * tick of life onward.
     */
    private static final int ARM_DELAY_TICKS = 16;

    /**
     * Gates every debugChatNearby call; while false, those calls return at once and send nothing.
     */
    private static volatile boolean DEBUG_STICKY_CHAT = false;

    /**
     * Holds the ordinal of a Tf2CritType, which getCritType converts back with fromOrdinal.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE = SynchedEntityData.defineId(
            StickyBombEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU = SynchedEntityData.defineId(
            StickyBombEntity.class,
            EntityDataSerializers.BOOLEAN
    );

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stops the bomb from registering with StickyManager more than once; it is cleared again by
     * unregisterFromManager.
     */
    private boolean registeredToManager;
    /**
     * Set once the owner resolved as a MercEntity, so the team lookup stops being repeated every
     * tick.
     */
    private boolean teamCached;
    private boolean stuck;
    @Nullable
    private Vec3 stuckExactPos;
    private Direction stuckFace = Direction.UP;
    private float stuckYaw;
    private float stuckPitch;

    public StickyBombEntity(EntityType<? extends StickyBombEntity> type, Level level) {
        super(type, level);
        setNoGravity(false);
        setCritArrow(false);
        pickup = Pickup.DISALLOWED;
    }

    /**
     * The team is written before addFreshEntity, so the synced team flag is already set when the
     * entity enters the level; owners that are not MercEntity leave it to cacheOwnerTeam to retry
     * later.
     */
    public static StickyBombEntity launch(Level level, EntityType<StickyBombEntity> type, @Nullable Entity owner, Vec3 from, Vec3 dir, float speed, float inaccuracy, Tf2CritType critType) {
        StickyBombEntity bomb = new StickyBombEntity(type, level);
        bomb.setOwner(owner);
        bomb.setPos(from.x, from.y, from.z);
        bomb.setCritType(critType);

        if (owner instanceof MercEntity merc) {
            bomb.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
            bomb.teamCached = true;
        }

        bomb.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
        level.addFreshEntity(bomb);
        return bomb;
    }

    /**
     * Maps true to CRIT and false to NONE; a mini-crit cannot be requested through this overload.
     */
    public static StickyBombEntity launch(Level level, EntityType<StickyBombEntity> type, @Nullable Entity owner, Vec3 from, Vec3 dir, float speed, float inaccuracy, boolean crit) {
        return launch(level, type, owner, from, dir, speed, inaccuracy, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_IS_BLU, false);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(entityData.get(DATA_CRIT_TYPE));
    }

    /**
     * A null type is stored as NONE, so getCritType always has a valid ordinal to decode.
     */
    public void setCritType(@Nullable Tf2CritType type) {
        Tf2CritType safeType = type == null ? Tf2CritType.NONE : type;
        entityData.set(DATA_CRIT_TYPE, safeType.ordinal());
    }

    public boolean isCrit() {
        return getCritType().isCrit();
    }

    public boolean isMiniCrit() {
        return getCritType().isMiniCrit();
    }

    public boolean isAnyCrit() {
        return getCritType().isAnyCrit();
    }

    public boolean isBluTeam() {
        return entityData.get(DATA_IS_BLU);
    }

    public void setTeamBlu(boolean blu) {
        entityData.set(DATA_IS_BLU, blu);
    }

    public boolean isArmed() {
        return tickCount >= ARM_DELAY_TICKS;
    }

    @Override
    public void tick() {
        // The bomb is pinned before super.tick so that the arrow movement step sees zero motion
        // and ground contact and leaves the position alone.
        if (stuck) {
            if (stuckExactPos != null) {
                setPos(stuckExactPos.x, stuckExactPos.y, stuckExactPos.z);
            }
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            noPhysics = true;
        } else {
            noPhysics = false;
        }

        super.tick();

        // Reapplies the stored angles, and the previous-tick angles too, so any rotation change
        // made inside super.tick is overwritten and rendering does not interpolate a spin.
        if (stuck) {
            setYRot(stuckYaw);
            setXRot(stuckPitch);
            yRotO = stuckYaw;
            xRotO = stuckPitch;
        }

        // Clients stop after drawing the trail; registration, team caching and trigger checks run
        // only on the server.
        if (level().isClientSide) {
            spawnTrailParticles();
            return;
        }

        ensureRegisteredToManager();
        cacheOwnerTeam();

        if (isArmed()) {
            checkAutoDetonationServer();
        }
    }

    protected void spawnTrailParticles() {
        // Only full crits leave a trail; mini-crit and normal bombs emit nothing here, and the
        // first three arguments switch with the team flag.
        if (!isCrit()) return;

        boolean blu = isBluTeam();
        CritParticleOptions particle = new CritParticleOptions(
                blu ? 0.2F : 1.0F,
                blu ? 0.2F : 0.15F,
                blu ? 1.0F : 0.15F,
                0.15F,
                true,
                0.0F,
                0.02F
        );

        level().addParticle(particle, getX(), getY(), getZ(), 0.0D, 1.0D, 0.0D);
    }

    // =========================
    // Manager / team helpers
    // =========================
    private void ensureRegisteredToManager() {
        if (registeredToManager) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;

        StickyManager.get(serverLevel).register(this);
        registeredToManager = true;
    }

    /**
     * Retries each tick until getOwner returns a MercEntity; for any other owner teamCached stays
     * false and the lookup repeats forever.
     */
    private void cacheOwnerTeam() {
        if (teamCached) return;
        Entity owner = getOwner();
        if (owner instanceof MercEntity merc) {
            setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
            teamCached = true;
        }
    }

    // =========================
    // Stickiness logic
    // =========================
    @Override
    protected void onHitEntity(EntityHitResult hit) {
    }

    /**
     * Returning false means no entity ever counts as a hit, so the bomb flies through mobs and
     * only blocks stop it.
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        return false;
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Only the first block hit counts; later collisions keep the original face, angles and
        // position.
        if (stuck) return;

        stuck = true;
        stuckFace = hit.getDirection();
        stuckYaw = getYRot();
        stuckPitch = getXRot();

        Vec3 hitPos = hit.getLocation();

        Vec3 normal = Vec3.atLowerCornerOf(stuckFace.getNormal()).normalize();
        // Falls back to straight up if the face normal is degenerate, so the push-out below always
        // has a direction.
        if (normal.lengthSqr() < 0.9D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }

        double halfX = getBbWidth() * 0.5D;
        double halfY = getBbHeight() * 0.5D;
        double halfZ = getBbWidth() * 0.5D;

        // Pushes the bomb half its box extent along the face normal, plus 0.001, so its box sits
        // just outside the block. Example: on an UP face with a box 0.25 tall, only the Y term
        // counts, giving 0.125 + 0.001 = 0.126 blocks upward.
        double pushOutDistance =
                Math.abs(normal.x) * halfX
                        + Math.abs(normal.y) * halfY
                        + Math.abs(normal.z) * halfZ
                        + 0.001D;

        Vec3 finalPos = hitPos.add(normal.scale(pushOutDistance));
        stuckExactPos = finalPos;

        setPos(finalPos.x, finalPos.y, finalPos.z);
        setDeltaMovement(Vec3.ZERO);

        inGround = true;
        // Clears the arrow crit flag so the base arrow does not draw its own crit effect; the
        // bomb's Tf2 crit type is separate and is kept.
        setCritArrow(false);
        noPhysics = true;
    }

    // =========================
    // Detonation
    // =========================
    public void triggerDetonate() {
        // Detonation is server-only, and a removed bomb cannot explode twice.
        if (level().isClientSide || isRemoved()) {
            return;
        }

        if (!isArmed()) {
            debugChatNearby("detonate IGNORED (not armed)");
            return;
        }

        debugChatNearby("detonate NOW");

        // Unregistering before the explosion keeps the manager from holding a reference to a bomb
        // that is about to be discarded.
        unregisterFromManager();
        explodeCustom();
        discard();
    }

    private void explodeCustom() {
        debugChatNearby("explode at " + String.format("(%.1f, %.1f, %.1f)", getX(), getY(), getZ()));

        unregisterFromManager();

        Vec3 center = this.position();

        level().playSound(
                null,
                center.x, center.y, center.z,
                ModSounds.EXPLOSION.get(),
                SoundSource.NEUTRAL,
                2.0F,
                1.0F
        );

        spawnExplosionParticles(center);

        double radius = EXPLOSION_RADIUS;
        double radiusSqr = radius * radius;
        Entity shooter = getOwner();

        // The box gives a coarse cube around the bomb; the predicate then does the exact
        // box-to-centre distance test.
        List<LivingEntity> victims = level().getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(radius, radius, radius),
                victim -> canAffectExplosionTarget(victim, shooter, center, radiusSqr)
        );

        for (LivingEntity target : victims) {
            hurtExplosionTarget(target, shooter, center, radius);
        }
    }

    private boolean canAffectExplosionTarget(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radiusSqr) {
        if (!target.isAlive()) return false;
        if (target.getBoundingBox().distanceToSqr(center) > radiusSqr) return false;
        if (target == shooter) return false;
        // With no shooter, every living target in range is hit; otherwise the shooter itself and
        // its allies are excluded.
        return shooter == null || !Tf2Teams.areAllies(shooter, target);
    }

    private void hurtExplosionTarget(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radius) {
        // Distance is measured from the centre to the nearest point of the target's box, so a
        // target overlapping the centre gets distance 0 and full damage.
        double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(center));
        // Linear falloff. Example: distance 1.7 with radius 3.4 gives falloff 0.5 and base damage
        // 7.0; at the radius edge it gives 0 and the method returns early.
        double falloff = Mth.clamp(1.0D - (distance / radius), 0.0D, 1.0D);

        float baseDamage = (float) (MAX_DAMAGE * falloff);
        if (baseDamage <= 0.0F) return;

        Tf2CritType type = resolveExplosionCritType(target, baseDamage);
        float damage = Tf2Crits.applyDamage(baseDamage, type);
        if (damage <= 0.0F) return;

        DamageSource source = level().damageSources().explosion(this, shooter);
        // If the hurt is rejected, for example by invulnerability, no crit sound, kill credit or
        // knockback is applied.
        if (!target.hurt(source, damage)) return;

        if (type.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, type);
        }

        // Kill credit goes to the secondary slot only for a MercEntity shooter; several death
        // checks are combined so that any one of them counts as a kill.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F) && shooter instanceof MercEntity merc) {
            merc.onEnemyKilledExplosive(target, MercEntity.WeaponSlot.SECONDARY);
        }

        applyExplosionKnockback(target, center, falloff, type);
    }

    protected Tf2CritType resolveExplosionCritType(LivingEntity target, float baseDamage) {
        return Tf2Crits.resolveProjectileImpactCritType(
                this,
                getOwner(),
                target,
                getCritType(),
                baseDamage,
                MercEntity.WeaponSlot.SECONDARY,
                MercEntity.DamageKind.BLAST
        );
    }

    private void applyExplosionKnockback(LivingEntity target, Vec3 center, double falloff, Tf2CritType type) {
        Vec3 direction = target.position()
                .add(0.0D, target.getBbHeight() * 0.5D, 0.0D)
                .subtract(center);

        if (direction.lengthSqr() < 1.0E-6D) {
            direction = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            direction = direction.normalize();
        }

        // Knockback strength ranges from 75% of the base at the edge to 100% at the centre.
        // Example: falloff 0.5 gives 1.35 × 0.875 = 1.18125, which is then scaled by the crit
        // type's recoil multiplier.
        double base = KNOCKBACK_BASE * (0.75D + 0.25D * falloff);
        double knockback = base * type.recoilMultiplier();

        // Horizontal push is 60% of the knockback along the direction, while vertical lift is a
        // fixed 0.16 + 0.26 × falloff (0.29 at falloff 0.5), independent of both direction and
        // crit type.
        Vec3 impulse = new Vec3(
                direction.x * knockback * 0.60D,
                0.16D + falloff * 0.26D,
                direction.z * knockback * 0.60D
        );

        target.push(impulse.x, impulse.y, impulse.z);
        // Marks the target's velocity as changed so the server sends the new motion to clients.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    private void spawnExplosionParticles(Vec3 center) {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        serverLevel.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);

        // The two explosion particles are always sent; the team-coloured dust burst, fading to
        // white, is added only for full crits.
        if (!isCrit()) return;

        Vector3f colour = isBluTeam() ? new Vector3f(0.25F, 0.45F, 1.0F) : new Vector3f(1.0F, 0.15F, 0.15F);
        DustColorTransitionOptions dust = new DustColorTransitionOptions(
                colour,
                new Vector3f(1.0F, 1.0F, 1.0F),
                1.0F
        );

        serverLevel.sendParticles(dust, center.x, center.y, center.z, 16, 0.45D, 0.35D, 0.45D, 0.01D);
    }

    private void checkAutoDetonationServer() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Entity owner = getOwner();
        // Auto-detonation needs an owner that is both a MercEntity and DemomanLike; bombs from any
        // other owner never trigger themselves.
        if (!(owner instanceof MercEntity demoman) || !(owner instanceof DemomanLike)) return;

        if (!isArmed()) {
            debugChatNearby("not armed yet (age=" + tickCount + ")");
            return;
        }

        Vec3 normal;
        // An unstuck bomb falls back to world up and its current position, so the check still
        // works mid-flight.
        if (stuck) {
            normal = Vec3.atLowerCornerOf(stuckFace.getNormal()).normalize();
        } else {
            normal = new Vec3(0.0, 1.0, 0.0);
        }

        Vec3 base = (stuck && stuckExactPos != null) ? stuckExactPos : this.position();
        // The trigger centre sits 0.18 blocks off the surface, and the box is 0.7 × 0.44 × 0.7. On
        // an UP face it spans from 0.04 below to 0.40 above the pinned point.
        Vec3 center = base.add(normal.scale(0.18));

        AABB triggerBox = new AABB(center, center).inflate(0.35, 0.22, 0.35);

        List<LivingEntity> candidates = level().getEntitiesOfClass(
                LivingEntity.class,
                triggerBox,
                entity -> entity.isAlive() && entity != owner
        );

        LivingEntity currentTarget = demoman.getTarget();
        boolean demomanInCombat = currentTarget != null && demoman.isValidCombatTarget(currentTarget);

        debugChatNearby("armed=1, inBox=" + candidates.size() + ", demoInCombat=" + demomanInCombat);

        if (candidates.isEmpty()) {
            return;
        }

        // The first qualifying candidate ends the scan: either the owner's current valid target,
        // or any valid Monster while the owner is fighting something. Allies never qualify.
        for (LivingEntity candidate : candidates) {
            if (Tf2Teams.areAllies(owner, candidate)) {
                debugChatNearby("skip allied: " + candidate.getDisplayName().getString());
                continue;
            }

            if (candidate == currentTarget && demoman.isValidCombatTarget(candidate)) {
                debugChatNearby("DETONATE cause=target-step target=" + candidate.getDisplayName().getString());
                // The request goes through the manager by owner UUID instead of this bomb
                // exploding directly, so the owner's other bombs are included.
                StickyManager.get(serverLevel).tryRequestDetonateAll(serverLevel, owner.getUUID());
                return;
            }

            if (demomanInCombat && candidate instanceof Monster && demoman.isValidCombatTarget(candidate)) {
                debugChatNearby("DETONATE cause=monster-step trigger=" + candidate.getDisplayName().getString() + " class=" + candidate.getClass().getSimpleName());
                StickyManager.get(serverLevel).tryRequestDetonateAll(serverLevel, owner.getUUID());
                return;
            }
        }

        debugChatNearby("no valid trigger found");
    }

    private void unregisterFromManager() {
        // The flag is cleared even when the level is not a ServerLevel, so later calls return at
        // once.
        if (!registeredToManager) return;

        if (level() instanceof ServerLevel serverLevel) {
            StickyManager.get(serverLevel).unregister(this);
        }

        registeredToManager = false;
    }

    @Override
    public void onRemovedFromLevel() {
        if (!level().isClientSide) {
            unregisterFromManager();
        }
        super.onRemovedFromLevel();
    }

    @Override
    protected float getWaterInertia() {
        // Velocity factor applied per tick in water; higher values keep more speed.
        return 0.8F;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    // =========================
    // Save / Load
    // =========================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The crit type is stored by enum name, not by ordinal.
        tag.putString("CritType", getCritType().name());
        tag.putBoolean("TeamCached", teamCached);
        tag.putBoolean("IsBLU", isBluTeam());
        tag.putBoolean("Stuck", stuck);
        // The face is saved as its 3D data value and read back with from3DDataValue.
        tag.putInt("StuckFace", stuckFace.get3DDataValue());

        if (stuckExactPos != null) {
            tag.putDouble("StuckX", stuckExactPos.x);
            tag.putDouble("StuckY", stuckExactPos.y);
            tag.putDouble("StuckZ", stuckExactPos.z);
        }

        tag.putFloat("StuckYaw", stuckYaw);
        tag.putFloat("StuckPitch", stuckPitch);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setNoGravity(false);

        // An unknown CritType name falls back to NONE; a boolean Crit key is accepted as an
        // alternative, and a tag with neither key gives NONE.
        if (tag.contains("CritType")) {
            try {
                setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException ex) {
                setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            setCritType(Tf2CritType.NONE);
        }

        setTeamBlu(tag.getBoolean("IsBLU"));

        if (tag.contains("TeamCached")) {
            teamCached = tag.getBoolean("TeamCached");
        }

        stuck = tag.getBoolean("Stuck");
        stuckFace = Direction.from3DDataValue(tag.getInt("StuckFace"));

        if (tag.contains("StuckYaw")) stuckYaw = tag.getFloat("StuckYaw");
        if (tag.contains("StuckPitch")) stuckPitch = tag.getFloat("StuckPitch");

        // The pin is restored only when all three coordinates are present; a stuck flag without
        // them leaves stuckExactPos null, and tick then just zeroes motion.
        if (stuck && tag.contains("StuckX") && tag.contains("StuckY") && tag.contains("StuckZ")) {
            double x = tag.getDouble("StuckX");
            double y = tag.getDouble("StuckY");
            double z = tag.getDouble("StuckZ");
            stuckExactPos = new Vec3(x, y, z);
            setPos(x, y, z);
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            noPhysics = true;
        }

        // Rotation is taken from the stored stuck angles even for a bomb that is not stuck.
        setYRot(stuckYaw);
        setXRot(stuckPitch);
        yRotO = stuckYaw;
        xRotO = stuckPitch;
    }

    // =========================
    // Debug
    // =========================
    private void debugChatNearby(String message) {
        if (!DEBUG_STICKY_CHAT) return;

        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Only players within 48 blocks receive the message, compared as squared distances (48² =
        // 2304).
        double radius = 48.0D;
        Vec3 position = position();
        Component text = Component.literal("[STICKY] " + message).withStyle(ChatFormatting.YELLOW);

        for (ServerPlayer player : serverLevel.players()) {
            if (player.distanceToSqr(position.x, position.y, position.z) <= radius * radius) {
                player.sendSystemMessage(text);
            }
        }
    }

    // =========================
    // GeckoLib
    // =========================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
