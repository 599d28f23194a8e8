/*
 * Defines a non-pickupable arrow projectile whose crit type, flaming flag and team colour are held
 * in synced entity data. The launch factories configure that state, aim the arrow and spawn it.
 * Each tick applies a small upward offset to gravity. On the client, a flying arrow records a
 * bounded trail of past positions and emits coloured crit particles. On the server, an entity hit
 * goes through a fixed sequence: target filtering, headshot and crit resolution, a damage call
 * with knockback undone, an optional burn refresh, sounds, and kill credit to a merc owner. The
 * three state values are written to NBT and restored from it.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Huntsman arrow projectile.
 * <p>
 * This is an {@link AbstractArrow}-derived TF2 projectile:
 * <ul>
 *   <li>Uses {@link AbstractArrow} physics and collisions; pickup is disallowed.</li>
 *   <li>Defines base damage as {@code 10.0} before the crit damage multiplier.</li>
 *   <li>Uses a lightweight TF2 crit trail for visible feedback.</li>
 * </ul>
 * <p>
 * Flaming arrows refresh a non-stacking burn of {@link #BURN_TICKS} ticks.
 * <p>
 * GeckoLib is included so this entity can be rendered/animated as a real entity,
 * while still behaving as a normal projectile via {@link AbstractArrow}.
 */
public class HuntsmanArrowEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {

    // ===== Damage / effects =====

    /**
     * Base arrow damage before any critical-hit multiplier.
     */
    public static final float BASE_DAMAGE = 10.0f;

    /**
     * Burn duration in ticks.
     * The arrow refreshes an existing burn without stacking on top of it.
     */
    public static final int BURN_TICKS = 99; // about 5 seconds of burn effect

    // ===== Trail (TF2-style particles) =====
    // Stores historic positions of the arrow for a lightweight particle trail.

    private static final double TRAIL_MIN_POINT_DISTANCE = 0.15;
    /**
     * If the arrow moves more than this between samples (squared 36), the trail restarts instead
     * of joining the two distant points.
     */
    private static final double TRAIL_RESET_DISTANCE = 6.0;
    /**
     * Points beyond this count are dropped from the oldest end after each insert.
     */
    private static final int TRAIL_MAX_STORED_POINTS = 32;

    /**
     * Bounded queue of real arrow motion points used only for placing trail particles.
     */
    private final Deque<Vec3> trailPoints = new ArrayDeque<>();

    /**
     * Last position captured from the arrow's real motion. Used to detect teleports/snaps.
     */
    @Nullable
    private Vec3 lastTrailPoint = null;

    // ===== Synced state =====

    /** Ordinal of this arrow's {@link Tf2CritType}. */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(HuntsmanArrowEntity.class, EntityDataSerializers.INT);
    /** Whether this arrow sets targets on fire. */
    private static final EntityDataAccessor<Boolean> DATA_FLAMING =
            SynchedEntityData.defineId(HuntsmanArrowEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Whether the arrow belongs to BLU; it selects blue rather than red crit particles, and the
     * default false gives red.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
            SynchedEntityData.defineId(HuntsmanArrowEntity.class, EntityDataSerializers.BOOLEAN);

    // ===== Animation (GeckoLib) =====
    // No controllers are registered.
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ===== Construction / Factory =====

    public HuntsmanArrowEntity(EntityType<? extends HuntsmanArrowEntity> type, Level level) {
        super(type, level);
        // Keep the legacy arrow "crit" bit disabled; TF2 crit visuals are driven by DATA_CRIT_TYPE.
        this.setCritArrow(false);
        // Block impacts play the world impact sound through AbstractArrow's sound event, while
        // entity hits play their own flesh sound.
        this.setSoundEvent(ModSounds.ARROW_IMPACT_WORLD.get());
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    /**
     * Convenience factory used by weapons/spawners.
     *
     * @param crit     whether to mark this arrow as a critical hit
     * @param flaming  whether to apply fire on hit
     * @param velocity scalar projectile speed (blocks/tick, matches AbstractArrow.shoot)
     * @param spread   vanilla inaccuracy/spread (0 = perfect)
     */
    public static HuntsmanArrowEntity launch(
            Level level,
            EntityType<HuntsmanArrowEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double velocity,
            float spread,
            boolean flaming,
            boolean crit) {
        // A boolean crit maps only to CRIT or NONE, so this overload can never produce a
        // mini-crit.
        return launch(level, type, owner, from, dir, velocity, spread, flaming,
                crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    /**
     * Main factory: state is set before addFreshEntity, so the arrow is fully configured when it
     * joins the level.
     */
    public static HuntsmanArrowEntity launch(
            Level level,
            EntityType<HuntsmanArrowEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double velocity,
            float spread,
            boolean flaming,
            Tf2CritType critType) {
        HuntsmanArrowEntity arrow = new HuntsmanArrowEntity(type, level);
        arrow.setOwner(owner);
        // Only a MercEntity owner sets the team, and any other owner leaves the default false
        // (red).
        if (owner instanceof MercEntity merc) {
            arrow.setBluTeam(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
        }
        arrow.setPos(from.x, from.y, from.z);
        arrow.setCritType(critType);
        arrow.setFlamingArrow(flaming);

        // A direction with squared length of 1e-6 or less falls back to +Z, so shoot always
        // receives a unit heading.
        Vec3 normalized = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0.0, 0.0, 1.0);
        arrow.shoot(normalized.x, normalized.y, normalized.z, (float) velocity, spread);
        level.addFreshEntity(arrow);
        return arrow;
    }

    // ===== Sync data =====

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The crit type is stored as its enum ordinal, and getCritType converts it back.
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_FLAMING, false);
        builder.define(DATA_IS_BLU, false);
    }

    public boolean isBluTeam() {
        return this.entityData.get(DATA_IS_BLU);
    }

    public void setBluTeam(boolean blu) {
        this.entityData.set(DATA_IS_BLU, blu);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    public void setCritType(@Nullable Tf2CritType critType) {
        // A null crit type is stored as NONE.
        Tf2CritType safe = critType == null ? Tf2CritType.NONE : critType;
        this.entityData.set(DATA_CRIT_TYPE, safe.ordinal());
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

    public boolean isFlamingArrow() {
        return this.entityData.get(DATA_FLAMING);
    }

    public void setFlamingArrow(boolean flaming) {
        this.entityData.set(DATA_FLAMING, flaming);
    }

    // ===== Tick / Trail =====

    @Override
    public void tick() {
        super.tick();

        // Each tick spent airborne with gravity adds 0.0175 upward after super.tick, offsetting
        // part of the gravity pull and flattening the arc.
        if (!this.isNoGravity() && !this.inGround) {
            Vec3 motion = this.getDeltaMovement();
            this.setDeltaMovement(motion.add(0.0, 0.0175, 0.0));
        }

        // Trail and particles exist only on the client while flying; once the client sees the
        // arrow in the ground, the trail is emptied.
        if (this.level().isClientSide && !this.inGround) {
            this.tickTrail();
            this.spawnCritTrail();
        } else if (this.level().isClientSide) {
            this.clearTrail();
        }
    }

    private void spawnCritTrail() {
        // Only full crits leave particles; mini-crits and normal arrows do not.
        if (!this.isCrit()) {
            return;
        }
        boolean blu = this.isBluTeam();
        // The first three arguments are RGB: BLU gives (0.2, 0.2, 1.0) and anything else gives
        // (1.0, 0.15, 0.15).
        CritParticleOptions options = new CritParticleOptions(
                blu ? 0.2f : 1.0f,
                blu ? 0.2f : 0.15f,
                blu ? 1.0f : 0.15f,
                0.16f, true, 0.0f, 0.01f);
        this.level().addParticle(options, this.getX(), this.getY(), this.getZ(), 0.0, 1.0, 0.0);
    }

    /**
     * Starts from the arrow's own crit type, raises it by any crit the target takes from the
     * context, then raises a headshot to at least CRIT; max always keeps the stronger of the two
     * types.
     */
    protected Tf2CritType resolveImpactCritType(LivingEntity target, Vec3 impactPoint, boolean headshot) {
        Tf2CritType critType = getCritType();
        Tf2CritContext context = new Tf2CritContext(
                this,
                this.getOwner(),
                target,
                null,
                BASE_DAMAGE,
                MercEntity.WeaponSlot.PRIMARY,
                MercEntity.DamageKind.PROJECTILE);
        critType = critType.max(Tf2Crits.resolveTargetTakenCrits(context));
        if (headshot) {
            critType = critType.max(Tf2CritType.CRIT);
        }
        return critType;
    }

    /**
     * @return iterator over trail points, newest first.
     */
    public Iterator<Vec3> getTrailPointsNewestFirst() {
        // New points are appended at the tail, so iterating in descending order yields the newest
        // first.
        return this.trailPoints.descendingIterator();
    }

    private void clearTrail() {
        trailPoints.clear();
        lastTrailPoint = null;
    }

    private void tickTrail() {
        if (!this.level().isClientSide) {
            return;
        }

        // Removed or grounded arrows drop their trail, so a stale path is never kept.
        if (this.inGround || this.isRemoved()) {
            clearTrail();
            return;
        }

        // Use xOld/yOld/zOld so this matches the real interpolated path.
        // The trail then follows the arrow instead of inventing extra points.
        Vec3 current = new Vec3(this.xOld, this.yOld, this.zOld);
        // The first sample only seeds the trail and the reference point.
        if (lastTrailPoint == null) {
            trailPoints.addLast(current);
            lastTrailPoint = current;
            return;
        }

        double movedSq = lastTrailPoint.distanceToSqr(current);
        // For example, a 7-block jump gives 49 > 36, so the trail restarts at the new point.
        if (movedSq > (TRAIL_RESET_DISTANCE * TRAIL_RESET_DISTANCE)) {
            clearTrail();
            trailPoints.addLast(current);
            lastTrailPoint = current;
            return;
        }

        // Ignore tiny movements so slow arrows aren't over-sampled.
        if (movedSq < (TRAIL_MIN_POINT_DISTANCE * TRAIL_MIN_POINT_DISTANCE)) {
            return;
        }

        // lastTrailPoint advances only here, so small steps accumulate: three 0.06-block moves
        // reach 0.18 from the last point, and the third is recorded.
        trailPoints.addLast(current);
        lastTrailPoint = current;

        // Trims from the oldest end until at most 32 points remain.
        while (trailPoints.size() > TRAIL_MAX_STORED_POINTS) {
            trailPoints.removeFirst();
        }
    }

    public boolean isInGround() {
        return this.inGround;
    }

    // ===== Impact handling =====

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Damage, effects and discarding happen only on the server.
        if (this.level().isClientSide) {
            return;
        }
        Entity hit = result.getEntity();
        if (hit instanceof LivingEntity living) {
            // A hit on a disallowed target consumes the arrow with no damage.
            if (!canAffect(living)) {
                this.discard();
                return;
            }

            Vec3 impactPoint = computeEntityImpactPoint(result, living);
            boolean headshot = isHeadshot(living, impactPoint);
            Tf2CritType critType = resolveImpactCritType(living, impactPoint, headshot);
            float damage = computeDamage(living, impactPoint, critType, headshot);

            // A subclass's computeDamage may return zero or less, which ends the hit without
            // calling hurt.
            if (damage <= 0.0f) {
                this.discard();
                return;
            }

            Entity owner = this.getOwner();
            // The owner may be null, and the damage source is then built without an attacker.
            DamageSource source = this.level().damageSources().arrow(this, owner);
            // These values are captured before hurt so that knockback can be undone and the
            // applied damage measured afterwards.
            int previousInvulnerableTime = living.invulnerableTime;
            Vec3 previousDeltaMovement = living.getDeltaMovement();
            float previousHealth = living.getHealth();
            float previousAbsorption = living.getAbsorptionAmount();

            // Clear invulnerability frames so this hit always registers.
            living.invulnerableTime = 0;
            boolean damaged = living.hurt(source, damage);

            // A refused hit puts back the original invulnerability frames before the arrow is
            // removed.
            if (!damaged) {
                living.invulnerableTime = previousInvulnerableTime;
                this.discard();
                return;
            }

            // Applied damage is the drop in health plus absorption, clamped at zero; for example,
            // 20+4 before and 14+0 after gives 10.
            float appliedDamage = Math.max(
                    0.0f,
                    previousHealth + previousAbsorption - living.getHealth() - living.getAbsorptionAmount());

            // Arrow impact should not knock the target back.
            // Restore movement/invulnerability immediately after damage.
            living.setDeltaMovement(previousDeltaMovement);
            // Clearing these flags stops the knockback velocity set by hurt from being marked for
            // sending to clients.
            living.hurtMarked = false;
            living.hasImpulse = false;
            // Resetting the frames again after the hit lets further hits on the same target
            // register at once.
            living.invulnerableTime = 0;

            if (isFlamingArrow()) {
                refreshBurnWithoutImmediateFireDamage(living, BURN_TICKS);
            }

            if (critType.isAnyCrit()) {
                Tf2Crits.playImpactSound(living, critType);
            }
            playFleshImpactSound();

            // Kill credit needs damage that actually landed, a dead or dying target and a
            // MercEntity owner.
            if (appliedDamage > 0.0f
                    && (!living.isAlive() || living.isDeadOrDying() || living.getHealth() <= 0.0f)
                    && owner instanceof MercEntity attacker) {
                attacker.onEnemyKilled(living, MercEntity.WeaponSlot.PRIMARY, MercEntity.DamageKind.PROJECTILE);
            }

            // The arrow is removed after every entity hit, and also after hits on non-living
            // entities.
            this.discard();
            return;
        }
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Block hits keep AbstractArrow's default sticking behaviour.
        super.onHitBlock(result);
    }

    /**
     * Clamps the arrow position into the target's bounding box and uses the higher of the current
     * and previous Y; for example, an arrow at y=5 against a box from 0 to 1.8 gives 1.8.
     */
    private Vec3 computeEntityImpactPoint(EntityHitResult hit, LivingEntity target) {
        AABB targetBox = target.getBoundingBox();
        double x = Mth.clamp(this.getX(), targetBox.minX, targetBox.maxX);
        double arrowY = Math.max(this.getY(), this.yOld);
        double y = Mth.clamp(arrowY, targetBox.minY, targetBox.maxY);
        double z = Mth.clamp(this.getZ(), targetBox.minZ, targetBox.maxZ);
        return new Vec3(x, y, z);
    }

    private boolean isHeadshotBlacklisted(LivingEntity target) {
        // Blacklist entries are compared with the target's registry id.
        ResourceLocation targetTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (targetTypeId == null) {
            return false;
        }

        // Each config entry is trimmed and parsed; null entries are skipped, and an entry that
        // does not parse never matches.
        List<? extends String> entries = ModCommonConfig.COMMON.mobs.sniper.headshotBlacklist.get();
        for (String entry : entries) {
            if (entry == null) {
                continue;
            }
            ResourceLocation parsed = ResourceLocation.tryParse(entry.trim());
            if (targetTypeId.equals(parsed)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A headshot needs a type that is not blacklisted, an empty head slot, and the higher arrow Y
     * at or above the eye height minus 0.25; for example, eyes at 65.62 put the threshold at
     * 65.37.
     */
    private boolean isHeadshot(LivingEntity target, Vec3 impactPoint) {
        if (isHeadshotBlacklisted(target)) {
            return false;
        }
        if (!target.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return false;
        }
        double arrowY = Math.max(this.getY(), this.yOld);
        double eyeThreshold = target.getEyeY() - 0.25;
        return arrowY >= eyeThreshold;
    }

    /**
     * Computes final impact damage.
     * <p>
     * Default behavior applies the crit type's damage multiplier to base arrow damage.
     */
    protected float computeDamage(LivingEntity target, Vec3 impactPoint, Tf2CritType critType, boolean headshot) {
        // A subclass can override this to take the target, impact point or headshot into account.
        return BASE_DAMAGE * critType.damageMultiplier();
    }

    /**
     * Vanilla burning deals damage on ticks where the remaining fire ticks are a multiple of 20. A
     * shorter burn is raised to the full duration, and 99 is not such a multiple. A longer burn is
     * kept, but is nudged off a multiple of 20; for example, 120 becomes 119, while 150 is left as
     * it is.
     */
    private void refreshBurnWithoutImmediateFireDamage(LivingEntity target, int ticks) {
        int current = target.getRemainingFireTicks();
        if (current < ticks) {
            target.setRemainingFireTicks(ticks);
            return;
        }

        if (current % 20 == 0) {
            target.setRemainingFireTicks(current - 1);
        }
    }

    private void playFleshImpactSound() {
        // A null player means every nearby client hears the sound, including the owner's.
        this.level().playSound(
                null,
                this.getX(), this.getY(), this.getZ(),
                ModSounds.ARROW_IMPACT_FLESH.get(),
                SoundSource.NEUTRAL,
                0.7f,
                1.0f);
    }

    /**
     * The checks run in order: the owner itself, creative or spectator players, a merc owner's own
     * target rules, then team allies. A null owner passes the ally check.
     */
    private boolean canAffect(LivingEntity target) {
        Entity owner = this.getOwner();
        if (target == owner) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (owner instanceof MercEntity mercOwner && !mercOwner.isValidCombatTarget(target)) {
            return false;
        }
        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Pickup is disallowed, so this arrow never yields an item; the stack is only saved.
        return new ItemStack(Items.ARROW);
    }

    @Override
    public boolean isPickable() {
        // Not targetable by crosshair or ray traces.
        return false;
    }

    @Override
    public boolean isAttackable() {
        // Don't allow the player to attack / hurt the arrow.
        return false;
    }

    // ===== Persistence =====

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The crit type is saved by enum name, so the stored value stays valid if enum ordinals
        // shift.
        tag.putString("CritType", getCritType().name());
        tag.putBoolean("Flaming", this.isFlamingArrow());
        tag.putBoolean("IsBLU", this.isBluTeam());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading checks the current name first; an unknown name falls back to NONE, the older
        // boolean "Crit" key comes next, and with neither key the type is NONE.
        if (tag.contains("CritType")) {
            try {
                setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException ex) {
                setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            // Backwards-compatible migration for older saves.
            setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            setCritType(Tf2CritType.NONE);
        }
        // When a flag is missing from the tag, its synced default of false is kept.
        if (tag.contains("Flaming")) {
            this.setFlamingArrow(tag.getBoolean("Flaming"));
        }
        if (tag.contains("IsBLU")) {
            this.setBluTeam(tag.getBoolean("IsBLU"));
        }
    }

    // ===== Animation wiring =====

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
