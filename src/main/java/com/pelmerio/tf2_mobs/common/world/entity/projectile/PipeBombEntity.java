/*
 * A grenade projectile built on the arrow entity that bounces off blocks and explodes either when
 * its fuse runs out or when it touches a living or other entity that is neither its owner nor an
 * ally. Crit type and team live in synched entity data, so the client can tint crit trail
 * particles and keep a short list of recent positions for drawing a trail. The explosion runs only
 * on the server and only once. It collects living entities within the radius, deals damage that
 * falls off linearly with distance and is scaled by crit type, then pushes them away from a
 * knockback center. Overridable hook methods supply every tunable number.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PipeBombEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {

    public static final double EXPLOSION_RADIUS = 3.0D;
    public static final float MAX_DAMAGE = 10.0F;
    public static final double KNOCKBACK_BASE = 1.3D;
    /**
     * With the post-decrement check in tick(), a fuse of 46 explodes on the 47th tick. Ticks 1 to
     * 46 compare 46 down to 1, and tick 47 compares 0.
     */
    protected static final int DEFAULT_FUSE_TICKS = 46;
    /**
     * Trail spacing and reset distances are compared as squares against squared distances, so the
     * square root is never taken.
     */
    private static final double TRAIL_MIN_POINT_DISTANCE = 0.15D;
    private static final double TRAIL_RESET_DISTANCE = 6.0D;
    /**
     * Once the trail holds more than this many points, the oldest are dropped from the head.
     */
    private static final int TRAIL_MAX_STORED_POINTS = 32;

    /**
     * Client-side trail positions, oldest at the head and newest at the tail.
     */
    private final Deque<Vec3> trailPoints = new ArrayDeque<>();
    @Nullable
    private Vec3 lastTrailPoint = null;


    /**
     * Stored as the enum ordinal because the synched value is an int.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(PipeBombEntity.class, EntityDataSerializers.INT);

    /**
     * Synched so the client can pick team colours for crit trail particles.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
            SynchedEntityData.defineId(PipeBombEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private int fuseTicks = DEFAULT_FUSE_TICKS;
    /**
     * Fraction of the speed into the surface that comes back out after a bounce.
     */
    private double restitution = 0.35D;
    /**
     * Fraction of the along-surface speed kept after a bounce.
     */
    private double surfaceFriction = 0.7D;
    private double minBounceSpeed = 0.08D;
    /**
     * Counts down ticks during which noPhysics is forced on after a bounce.
     */
    private int postHitNoClipTicks = 0;
    /**
     * Set once the team has been read from a MercEntity owner, so the lookup stops repeating.
     */
    private boolean teamCached = false;
    /**
     * Guards explodeAndDiscard so damage is applied at most once, even if the fuse and an impact
     * land on the same tick.
     */
    private boolean exploded = false;
    @Nullable
    private Vec3 explosionCenterOverride = null;
    @Nullable
    private Vec3 explosionKnockbackCenterOverride = null;

    public PipeBombEntity(EntityType<? extends PipeBombEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(false);
        // Keeps the inherited arrow crit flag off; crit state is held in DATA_CRIT_TYPE instead.
        this.setCritArrow(false);
        this.pickup = Pickup.DISALLOWED;
    }

    /**
     * Sets up owner, position, crit type and velocity before addFreshEntity, so the entity enters
     * the world already aimed.
     */
    public static PipeBombEntity launch(Level level, EntityType<PipeBombEntity> type, @Nullable Entity owner, Vec3 from, Vec3 dir, float speed, float inaccuracy, Tf2CritType critType) {
        PipeBombEntity bomb = new PipeBombEntity(type, level);
        bomb.initPipe(owner, from, dir, speed, inaccuracy, critType);
        level.addFreshEntity(bomb);
        return bomb;
    }

    public static PipeBombEntity launch(Level level, EntityType<PipeBombEntity> type, @Nullable Entity owner, Vec3 from, Vec3 dir, float speed, float inaccuracy, boolean crit) {
        // true maps to CRIT and false to NONE.
        return launch(level, type, owner, from, dir, speed, inaccuracy, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    protected void initPipe(@Nullable Entity owner, Vec3 from, Vec3 dir, float speed, float inaccuracy, Tf2CritType critType) {
        this.setOwner(owner);
        this.setPos(from.x, from.y, from.z);
        this.setCritType(critType);
        // Resets the fuse to its full length on every launch.
        this.fuseTicks = DEFAULT_FUSE_TICKS;
        // The team is cached only for a MercEntity owner. For any other owner, tick() retries the
        // lookup each tick.
        if (owner instanceof MercEntity merc) {
            this.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
            this.teamCached = true;
        }
        this.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_IS_BLU, false);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    public void setCritType(Tf2CritType critType) {
        // A null crit type is stored as NONE, so the synched ordinal is always a valid enum
        // constant.
        if (critType == null) critType = Tf2CritType.NONE;
        this.entityData.set(DATA_CRIT_TYPE, critType.ordinal());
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
        return this.entityData.get(DATA_IS_BLU);
    }

    public void setTeamBlu(boolean blu) {
        this.entityData.set(DATA_IS_BLU, blu);
    }

    @Override
    public void tick() {
        // This runs before super.tick() because the inherited tick reads noPhysics. The two ticks
        // set by a bounce let the bomb leave the surface without colliding with the same face
        // again.
        if (this.postHitNoClipTicks > 0) {
            this.postHitNoClipTicks--;
            this.noPhysics = true;
        } else {
            this.noPhysics = false;
        }

        super.tick();

        // The trail grows only while the bomb is flying on the client, and it is emptied as soon
        // as the bomb is in the ground.
        if (this.level().isClientSide && !this.inGround) {
            spawnTrailParticles();
            tickTrail();
        } else if (this.level().isClientSide) {
            clearTrail();
        }

        // Covers owners that are not yet resolvable at launch or after loading. The flag is set
        // only once a MercEntity owner is found.
        if (!this.teamCached) {
            Entity owner = this.getOwner();
            if (owner instanceof MercEntity merc) {
                this.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
                this.teamCached = true;
            }
        }

        // This runs on both sides, but explodeAndDiscard returns early on the client. The client
        // fuse therefore only counts down.
        if (this.fuseTicks-- <= 0 && !this.isRemoved()) {
            explodeAndDiscard();
        }
    }

    protected void spawnTrailParticles() {
        // Only full crits emit the trail; mini-crits do not.
        if (!isCrit()) return;
        boolean blu = isBluTeam();
        float r = blu ? 0.2F : 1.0F;
        float g = blu ? 0.2F : 0.15F;
        float b = blu ? 1.0F : 0.15F;
        CritParticleOptions particle = new CritParticleOptions(r, g, b, 0.2F, true, 0.0F, 0.02F);
        this.level().addParticle(particle, this.getX(), this.getY(), this.getZ(), 0.0D, 1.0D, 0.0D);
    }

    /**
     * Newest first, because new points are appended at the tail.
     */
    public Iterator<Vec3> getTrailPointsNewestFirst() {
        return this.trailPoints.descendingIterator();
    }

    private void clearTrail() {
        this.trailPoints.clear();
        this.lastTrailPoint = null;
    }

    private void tickTrail() {
        if (!this.level().isClientSide) return;

        if (this.inGround || this.isRemoved()) {
            clearTrail();
            return;
        }

        // Uses the previous-tick position, so points trail just behind the rendered bomb.
        Vec3 current = new Vec3(this.xOld, this.yOld, this.zOld);
        if (this.lastTrailPoint == null) {
            this.trailPoints.addLast(current);
            this.lastTrailPoint = current;
            return;
        }

        // Example: last point (0,0,0). Current (0.1,0,0) gives 0.01, below 0.0225, and is skipped.
        // Current (7,0,0) gives 49, above 36, so the trail restarts at that point.
        double distanceSqr = this.lastTrailPoint.distanceToSqr(current);
        if (distanceSqr > TRAIL_RESET_DISTANCE * TRAIL_RESET_DISTANCE) {
            clearTrail();
            this.trailPoints.addLast(current);
            this.lastTrailPoint = current;
            return;
        }

        if (distanceSqr < TRAIL_MIN_POINT_DISTANCE * TRAIL_MIN_POINT_DISTANCE) return;

        this.trailPoints.addLast(current);
        this.lastTrailPoint = current;

        // Drops the oldest points until at most 32 remain.
        while (this.trailPoints.size() > TRAIL_MAX_STORED_POINTS) {
            this.trailPoints.removeFirst();
        }
    }

    public boolean isInGround() {
        return this.inGround;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Server only. An owner or ally touch produces no explosion and no bounce, and the
        // explosion centers on the exact hit location.
        if (this.level().isClientSide) return;
        if (!canExplodeOnEntity(hit.getEntity())) return;
        setExplosionCenterOverride(hit);
        explodeAndDiscard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        if (this.level().isClientSide) return;
        // Blocks never stop the bomb. A block hit is turned into a bounce instead of the arrow
        // sticking.
        bounceFromBlock(hit);
    }

    @Override
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
    }

    /**
     * Example with restitution 0.35 and friction 0.7: velocity (0.5,-1,0) on a top face gives
     * reflected (0.5,0.35,0) and tangential (0.5,0,0). The final velocity is (0.35,0.35,0).
     */
    protected void bounceFromBlock(BlockHitResult hit) {
        Vec3 velocity = this.getDeltaMovement();
        // Near-zero velocity is treated as exactly zero, so the bounce yields no motion.
        if (velocity.lengthSqr() <= 1.0E-6D) velocity = Vec3.ZERO;

        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal()).normalize();
        // Falls back to straight up if the face normal cannot be normalized.
        if (normal.lengthSqr() < 0.9D) normal = new Vec3(0.0D, 1.0D, 0.0D);

        double normalVelocity = velocity.dot(normal);
        Vec3 reflected = velocity.subtract(normal.scale((1.0D + this.restitution) * normalVelocity));
        Vec3 tangential = reflected.subtract(normal.scale(reflected.dot(normal)));
        reflected = normal.scale(reflected.dot(normal)).add(tangential.scale(this.surfaceFriction));

        // A bounce slower than minBounceSpeed keeps only 30% of the sliding component and drops
        // the vertical part, so the bomb settles.
        if (reflected.length() < this.minBounceSpeed) reflected = tangential.scale(0.3D);

        // Nudges the bomb 0.05 out of the face so it does not start the next tick inside the
        // block.
        Vec3 pushOut = normal.scale(0.05D);
        this.setPos(this.getX() + pushOut.x, this.getY() + pushOut.y, this.getZ() + pushOut.z);
        this.setDeltaMovement(reflected);

        this.postHitNoClipTicks = 2;
        // Clears inGround so the inherited arrow logic does not treat the bomb as stuck in the
        // block.
        this.inGround = false;
        this.setCritArrow(false);
        this.setNoPhysics(false);
    }

    /**
     * Same owner and ally rules as canHitEntity, without the inherited checks. With a null owner,
     * only the self test is skipped and the ally test never runs.
     */
    protected boolean canExplodeOnEntity(Entity target) {
        Entity owner = this.getOwner();
        if (target == owner) return false;
        if (owner != null && Tf2Teams.areAllies(owner, target)) return false;
        return true;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = this.getOwner();
        if (target == owner) return false;
        if (owner != null && Tf2Teams.areAllies(owner, target)) return false;
        // Owner and allies are filtered out before the inherited collision filter, so they are
        // passed through rather than hit.
        return super.canHitEntity(target);
    }

    protected final void explodeAndDiscard() {
        // The client never explodes. Discarding after explodeCustom lets the damage code still
        // read this entity's position and owner.
        if (this.exploded || this.level().isClientSide) return;
        this.exploded = true;
        explodeCustom();
        this.discard();
    }

    /**
     * Sound and particles come first, then damage. The center overrides are cleared at the end so
     * a later explosion does not reuse a stale hit point.
     */
    protected void explodeCustom() {
        Vec3 center = explosionCenter();
        playExplosionSound(center);
        spawnExplosionParticles(center);

        double radius = explosionRadius();
        double radiusSqr = radius * radius;
        Entity shooter = this.getOwner();

        // The query box is a cube. The predicate trims it to a sphere measured to each target's
        // bounding box.
        List<LivingEntity> victims = this.level().getEntitiesOfClass(
                LivingEntity.class,
                explosionSearchBox(center, radius),
                candidate -> canAffectExplosionTarget(candidate, shooter, center, radiusSqr)
        );

        for (LivingEntity target : victims) {
            hurtExplosionTarget(target, shooter, center, radius);
        }

        this.explosionCenterOverride = null;
        this.explosionKnockbackCenterOverride = null;
    }

    protected boolean canAffectExplosionTarget(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radiusSqr) {
        if (!target.isAlive()) return false;
        AABB box = target.getBoundingBox();
        // Distance is taken to the nearest point of the target's box, so a large entity counts
        // when any part of it is within the radius.
        if (box.distanceToSqr(center) > radiusSqr) return false;
        // The shooter is excluded, so the bomb never damages whoever fired it.
        if (target == shooter) return false;
        if (shooter != null && Tf2Teams.areAllies(shooter, target)) return false;
        return true;
    }

    protected void hurtExplosionTarget(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radius) {
        AABB box = target.getBoundingBox();
        // Example: a box edge 1.5 from the center with radius 3 gives falloff 0.5 and base damage
        // 5. A center inside the box gives distance 0 and the full 10.
        double dist = Math.sqrt(box.distanceToSqr(center));
        double falloff = Mth.clamp(1.0D - (dist / radius), 0.0D, 1.0D);

        float baseDamage = (float) (maxDamage() * falloff);
        baseDamage = modifyBaseExplosionDamage(target, baseDamage);
        if (baseDamage <= 0.0F) return;

        Tf2CritType critType = resolveExplosionCritType(target, baseDamage);
        float critDamage = Tf2Crits.applyDamage(baseDamage, critType);
        if (critDamage <= 0.0F) return;

        DamageSource source = this.level().damageSources().explosion(this, shooter);
        // Zeroing invulnerableTime lets back-to-back blasts all land. It is restored if the hit is
        // refused, and zeroed again after a successful hurt, which otherwise leaves its own
        // invulnerability window.
        int previousInvulnerableTime = target.invulnerableTime;
        if (bypassTargetInvulnerability()) {
            target.invulnerableTime = 0;
        }
        boolean damaged = target.hurt(source, critDamage);
        if (!damaged) {
            if (bypassTargetInvulnerability()) {
                target.invulnerableTime = previousInvulnerableTime;
            }
            return;
        }

        if (bypassTargetInvulnerability()) {
            target.invulnerableTime = 0;
        }

        if (critType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, critType);
        }

        // Kill credit goes to a MercEntity shooter when the target died from this hit, recorded as
        // a primary-slot explosive kill.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F)
                && shooter instanceof MercEntity merc) {
            merc.onEnemyKilledExplosive(target, MercEntity.WeaponSlot.PRIMARY);
        }

        // Knockback is reached only after damage succeeded, so a refused hit pushes nothing.
        applyExplosionKnockback(target, falloff, critType);
    }

    protected Tf2CritType resolveExplosionCritType(LivingEntity target, float baseDamage) {
        // Passes the bomb's stored crit type along with primary slot and blast kind, so the crit
        // helper can upgrade or keep it per target.
        return Tf2Crits.resolveProjectileImpactCritType(
                this,
                this.getOwner(),
                target,
                getCritType(),
                baseDamage,
                MercEntity.WeaponSlot.PRIMARY,
                MercEntity.DamageKind.BLAST
        );
    }

    protected float modifyBaseExplosionDamage(LivingEntity target, float baseDamage) {
        // Identity hook; returning zero or less skips the target entirely.
        return baseDamage;
    }

    protected boolean bypassTargetInvulnerability() {
        // Hook read three times in hurtExplosionTarget; returning false leaves the target's
        // invulnerability window untouched.
        return true;
    }

    protected void applyExplosionKnockback(LivingEntity target, double falloff, Tf2CritType critType) {
        // Aims from the knockback center to the target's mid-height.
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 dir = targetPos.subtract(explosionKnockbackCenter());
        if (dir.lengthSqr() < 1.0E-6D) {
            dir = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            dir = dir.normalize();
        }

        // Example: knockback base 1.3, falloff 1 and multiplier 1 give force 1.3. The horizontal
        // push is 0.78 times the unit direction, and the vertical push is 0.12 + 0.22 = 0.34.
        // Vertical lift ignores both direction and crit multiplier.
        double force = knockbackBase() * (0.75D + 0.25D * falloff);
        force *= critType.recoilMultiplier();
        Vec3 impulse = new Vec3(dir.x * force * 0.6D, verticalKnockbackBase() + falloff * verticalKnockbackFalloff(), dir.z * force * 0.6D);
        target.push(impulse.x, impulse.y, impulse.z);
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    protected void playExplosionSound(Vec3 center) {
        SoundEvent sound = explosionSound();
        // A null sound from the hook skips playback.
        if (sound == null) return;
        this.level().playSound(
                null,
                center.x,
                center.y,
                center.z,
                sound,
                SoundSource.NEUTRAL,
                explosionSoundVolume(),
                explosionSoundPitch()
        );
    }

    protected void spawnExplosionParticles(Vec3 center) {
        // Particles are sent from the server so every nearby client sees them.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        serverLevel.sendParticles(
                ParticleTypes.EXPLOSION,
                center.x,
                center.y,
                center.z,
                explosionParticleCount(),
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        if (useExplosionEmitterParticle()) {
            serverLevel.sendParticles(
                    ParticleTypes.EXPLOSION_EMITTER,
                    center.x,
                    center.y,
                    center.z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }

        // Only full crits add the dust burst, which fades from the team colour to white.
        if (!isCrit()) return;

        var colour = critParticleColor();
        var dust = new DustColorTransitionOptions(
                colour,
                new Vector3f(1.0F, 1.0F, 1.0F),
                critExplosionParticleScale()
        );
        serverLevel.sendParticles(
                dust,
                center.x,
                center.y,
                center.z,
                critExplosionParticleCount(),
                critExplosionParticleSpreadXZ(),
                critExplosionParticleSpreadY(),
                critExplosionParticleSpreadXZ(),
                0.01D
        );
    }

    protected Vector3f critParticleColor() {
        // Slightly different shades from the trail colours in spawnTrailParticles.
        return isBluTeam()
                ? new Vector3f(0.25F, 0.45F, 1.0F)
                : new Vector3f(1.0F, 0.15F, 0.15F);
    }

    protected double explosionRadius() {
        return EXPLOSION_RADIUS;
    }

    protected float maxDamage() {
        return MAX_DAMAGE;
    }

    protected double knockbackBase() {
        return KNOCKBACK_BASE;
    }

    protected double verticalKnockbackBase() {
        return 0.12D;
    }

    protected double verticalKnockbackFalloff() {
        return 0.22D;
    }

    @Nullable
    protected SoundEvent explosionSound() {
        return ModSounds.EXPLOSION.get();
    }

    protected float explosionSoundVolume() {
        return 2.0F;
    }

    protected float explosionSoundPitch() {
        return 1.0F;
    }

    protected int explosionParticleCount() {
        return 1;
    }

    protected boolean useExplosionEmitterParticle() {
        return true;
    }

    protected int critExplosionParticleCount() {
        return 16;
    }

    protected float critExplosionParticleScale() {
        return 1.0F;
    }

    protected double critExplosionParticleSpreadXZ() {
        return 0.45D;
    }

    protected double critExplosionParticleSpreadY() {
        return 0.35D;
    }

    protected void setExplosionCenterOverride(@Nullable HitResult hit) {
        // A null hit leaves any existing overrides as they are.
        if (hit == null) return;
        Vec3 hitPos = hit.getLocation();
        this.explosionCenterOverride = hitPos;
        this.explosionKnockbackCenterOverride = computeKnockbackCenter(hitPos);
    }

    /**
     * Steps the knockback origin back along the travel direction, so targets are pushed the way
     * the bomb was moving. Example: moving along +x and hitting at (10,64,0) gives (9.35,64,0). A
     * bomb that is nearly still uses the hit point unchanged.
     */
    protected Vec3 computeKnockbackCenter(Vec3 explosionCenter) {
        Vec3 velocity = this.getDeltaMovement();
        if (velocity.lengthSqr() <= 1.0E-6D) return explosionCenter;
        Vec3 approachDirection = velocity.normalize();
        return explosionCenter.subtract(approachDirection.scale(knockbackCenterBackstep()));
    }

    protected double knockbackCenterBackstep() {
        return 0.65D;
    }

    protected Vec3 explosionKnockbackCenter() {
        // Without an entity hit, both centers fall back to the bomb's current position, as in fuse
        // explosions.
        return this.explosionKnockbackCenterOverride != null ? this.explosionKnockbackCenterOverride : explosionCenter();
    }

    protected Vec3 explosionCenter() {
        return this.explosionCenterOverride != null ? this.explosionCenterOverride : this.position();
    }

    protected AABB explosionSearchBox(Vec3 center, double radius) {
        return new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
    }

    @Override
    protected float getWaterInertia() {
        return 0.8F;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Required by the arrow base class even though pickup is disallowed.
        return new ItemStack(Items.ARROW);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Fuse", this.fuseTicks);
        // The crit type is saved by enum name rather than ordinal, so the stored value does not
        // depend on enum order.
        tag.putString("CritType", getCritType().name());
        tag.putDouble("Restitution", this.restitution);
        tag.putDouble("SurfaceFriction", this.surfaceFriction);
        tag.putDouble("MinBounceSpeed", this.minBounceSpeed);
        tag.putBoolean("IsBLU", isBluTeam());
        tag.putBoolean("TeamCached", this.teamCached);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Re-applied after the inherited load so a loaded bomb always falls under gravity.
        this.setNoGravity(false);
        if (tag.contains("Fuse")) this.fuseTicks = tag.getInt("Fuse");
        // An unknown crit name loads as NONE. A boolean Crit key is read only when CritType is
        // absent. With neither key present, the bomb loads as NONE.
        if (tag.contains("CritType")) {
            try {
                setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException ignored) {
                setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            setCritType(Tf2CritType.NONE);
        }
        // Absent keys keep the current field values instead of resetting them.
        if (tag.contains("Restitution")) this.restitution = tag.getDouble("Restitution");
        if (tag.contains("SurfaceFriction")) this.surfaceFriction = tag.getDouble("SurfaceFriction");
        if (tag.contains("MinBounceSpeed")) this.minBounceSpeed = tag.getDouble("MinBounceSpeed");
        if (tag.contains("IsBLU")) setTeamBlu(tag.getBoolean("IsBLU"));
        if (tag.contains("TeamCached")) this.teamCached = tag.getBoolean("TeamCached");
    }

    /**
     * No animation controllers are registered; the cache is still returned for GeckoLib's
     * rendering bookkeeping.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }
}
