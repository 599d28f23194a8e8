/*
 * Defines a short-lived fire projectile. launch aims it, adds random spread and part of the
 * owner's momentum, then spawns it. On the server, each tick advances its age and discards it once
 * MAX_LIFETIME_TICKS is reached; otherwise it sweeps its box along the current motion and damages
 * living entities, and its velocity is halved afterwards. Damage falls with age, then passes
 * through crit resolution and Fire Protection, lands at most once per entity, and sets a burn
 * timer. Crit type and the BLU flag are synced entity data and are saved to NBT together with the
 * age counter.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FlameProjectileEntity extends AbstractArrow implements Tf2CritHandledDamage {
    /**
     * Age is incremented before this check, so the flame is discarded on its ninth server tick and
     * only deals damage at ages 1 to 8.
     */
    public static final int MAX_LIFETIME_TICKS = 9;
    /**
     * computeBaseDamage scales this from full value down toward MIN_DAMAGE_FACTOR; at age 1 it
     * gives 1.2 × (1 − 0.5 × 1/9) ≈ 1.13, and at age 8 it gives ≈ 0.67.
     */
    public static final float BASE_DAMAGE = 1.2f;
    public static final float MIN_DAMAGE_FACTOR = 0.5f;
    /**
     * Converted by refreshBurnWithoutImmediateFireDamage into 6 × 20 − 1 = 119 fire ticks.
     */
    public static final int BURN_SECONDS = 6;

    /**
     * Fraction of the owner's motion added to the launch velocity; vertical motion is passed on
     * much less than horizontal.
     */
    private static final double OWNER_HORIZONTAL_VELOCITY_INHERITANCE = 0.65D;
    private static final double OWNER_VERTICAL_VELOCITY_INHERITANCE = 0.20D;
    /**
     * Stored as the enum ordinal and decoded by Tf2CritType.fromOrdinal, so it follows the enum's
     * declaration order.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE = SynchedEntityData.defineId(FlameProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU = SynchedEntityData.defineId(FlameProjectileEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Advanced only on the server and persisted under "Life", so a reloaded flame keeps its age
     * and damage falloff.
     */
    private int lifeTicks;
    /**
     * Ids are added before the damage checks, so a target whose damage rounds to zero or whose
     * hurt call fails is not tried again by this flame.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    /**
     * Flies straight with no gravity, never uses the arrow crit flag, and cannot be picked up.
     */
    public FlameProjectileEntity(EntityType<? extends FlameProjectileEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setCritArrow(false);
        this.pickup = Pickup.DISALLOWED;
    }

    /**
     * Boolean convenience overload: true maps to CRIT and false maps to NONE.
     */
    public static FlameProjectileEntity launch(Level level, EntityType<FlameProjectileEntity> type, @Nullable Entity owner,
                                               Vec3 from, Vec3 dir, float speed, float inaccuracy, boolean crit) {
        return launch(level, type, owner, from, dir, speed, inaccuracy, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static FlameProjectileEntity launch(Level level, EntityType<FlameProjectileEntity> type, @Nullable Entity owner,
                                               Vec3 from, Vec3 dir, float speed, float inaccuracy, Tf2CritType critType) {
        FlameProjectileEntity flame = new FlameProjectileEntity(type, level);
        flame.setOwner(owner);
        flame.setPos(from.x, from.y, from.z);
        flame.setCritType(critType);

        if (owner instanceof MercEntity merc) {
            flame.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
        }

        // A near-zero direction would normalize to NaN, so it falls back to +Z.
        Vec3 direction = dir.lengthSqr() > 1.0E-6D ? dir.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        // Each axis is nudged by a triangle-distributed sample centred on zero, with a width
        // proportional to inaccuracy, and the result is renormalized so that spread changes only
        // the heading.
        if (inaccuracy > 0.0F) {
            direction = direction.add(
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy),
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy),
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy)
            ).normalize();
        }

        // For example, an owner moving at (0.2, 0.1, 0) contributes (0.13, 0.02, 0).
        Vec3 inheritedVelocity = Vec3.ZERO;
        if (owner != null) {
            Vec3 ownerVelocity = owner.getDeltaMovement();
            inheritedVelocity = new Vec3(
                    ownerVelocity.x * OWNER_HORIZONTAL_VELOCITY_INHERITANCE,
                    ownerVelocity.y * OWNER_VERTICAL_VELOCITY_INHERITANCE,
                    ownerVelocity.z * OWNER_HORIZONTAL_VELOCITY_INHERITANCE
            );
        }

        Vec3 velocity = direction.scale(speed).add(inheritedVelocity);
        // If the owner's motion cancels the shot's speed, the flame still gets a quarter of its
        // speed along the aim, so it is never spawned at rest.
        if (velocity.lengthSqr() < 1.0E-6D) {
            velocity = direction.scale(speed * 0.25F);
        }

        flame.setDeltaMovement(velocity);
        double horizontal = velocity.horizontalDistance();
        // Yaw and pitch are derived from the final velocity in degrees, and the previous rotations
        // are copied so the first rendered frame does not interpolate from zero.
        flame.setYRot((float)(Mth.atan2(velocity.x, velocity.z) * 180.0D / Math.PI));
        flame.setXRot((float)(Mth.atan2(velocity.y, horizontal) * 180.0D / Math.PI));
        flame.yRotO = flame.getYRot();
        flame.xRotO = flame.getXRot();

        level.addFreshEntity(flame);
        return flame;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A freshly built flame is non-crit and not BLU until launch or loaded NBT sets these
        // values.
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_IS_BLU, false);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    /**
     * Null is stored as NONE, so getCritType always has an ordinal to decode.
     */
    public void setCritType(@Nullable Tf2CritType type) {
        Tf2CritType safeType = type == null ? Tf2CritType.NONE : type;
        this.entityData.set(DATA_CRIT_TYPE, safeType.ordinal());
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

    /**
     * Passes the stored crit type along with the primary slot and projectile damage kind, so
     * Tf2Crits can upgrade or keep it per target and per damage amount.
     */
    protected Tf2CritType resolveImpactCritType(LivingEntity target, float baseDamage) {
        return Tf2Crits.resolveProjectileImpactCritType(
        	this,
        	this.getOwner(),
        	target,
        	this.getCritType(),
        	baseDamage,
        	MercEntity.WeaponSlot.PRIMARY,
        	MercEntity.DamageKind.PROJECTILE
        );
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            this.lifeTicks++;
            if (this.lifeTicks >= MAX_LIFETIME_TICKS) {
                this.discard();
                return;
            }
        }

        // Motion is captured before super.tick moves the entity, so handleHits sweeps the path
        // just travelled.
        Vec3 motion = this.getDeltaMovement();
        super.tick();

        if (!this.level().isClientSide) {
            handleHits(motion);
        }

        // Halving runs on both sides every tick, so speed decays geometrically, for example 1.0,
        // 0.5, 0.25, which keeps the flame's reach short.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.5D));
    }

    /**
     * The flame is not discarded here, so it can pass through one target and reach others; living
     * targets go through the same hurtTarget path as the sweep.
     */
    protected void onHitEntity(EntityHitResult hit) {
        if (this.level().isClientSide) {
            return;
        }
        if (hit.getEntity() instanceof LivingEntity target) {
            hurtTarget(target);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        if (this.level().isClientSide) {
            return;
        }

        // A face normal already has unit length; the fallback to straight up only guards a
        // degenerate result.
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal()).normalize();
        if (normal.lengthSqr() < 0.9D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }

        Vec3 motion = this.getDeltaMovement();
        // Example: hitting a top face with motion (0.4, −0.6, 0) gives a normal speed of −0.6 and
        // a new motion of (0.28, 0, 0).
        double normalVelocity = motion.dot(normal);
        Vec3 tangential = motion.subtract(normal.scale(normalVelocity)).scale(0.7D);
        this.setDeltaMovement(tangential);

        Vec3 hitPosition = hit.getLocation();
        double halfX = this.getBbWidth() * 0.5D;
        double halfY = this.getBbHeight() * 0.5D;
        double halfZ = this.getBbWidth() * 0.5D;
        // The centre is pushed out of the face by the box half-extent along the normal plus 0.01,
        // so the next move does not start inside the block.
        double pushOutDistance =
        	Math.abs(normal.x) * halfX +
        	Math.abs(normal.y) * halfY +
        	Math.abs(normal.z) * halfZ +
        	0.01D;
        Vec3 finalPosition = hitPosition.add(normal.scale(pushOutDistance));
        this.setPos(finalPosition.x, finalPosition.y, finalPosition.z);
    }

    /**
     * Any hit type other than entity or block is ignored.
     */
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            this.onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            this.onHitBlock((BlockHitResult) result);
        }
    }

    private void handleHits(Vec3 motion) {
        // The box is stretched along this tick's motion and padded by 0.2, so fast flames do not
        // skip thin targets between ticks.
        AABB box = this.getBoundingBox().expandTowards(motion).inflate(0.2D);
        List<LivingEntity> victims = this.level().getEntitiesOfClass(
        	LivingEntity.class,
        	box,
        	candidate -> candidate.isAlive() && canAffect(candidate)
        );
        for (LivingEntity target : victims) {
            hurtTarget(target);
        }
    }

    /**
     * Damage is applied once per target, with ordinary invulnerability frames and knockback
     * suppressed, so repeated flames from a stream each land.
     */
    private void hurtTarget(LivingEntity target) {
        if (!canAffect(target)) {
            return;
        }
        if (!this.hitEntityIds.add(target.getId())) {
            return;
        }

        float baseDamage = computeBaseDamage();
        if (baseDamage <= 0.0F) {
            return;
        }

        Tf2CritType critType = resolveImpactCritType(target, baseDamage);
        float damage = Tf2Crits.applyDamage(baseDamage, critType);
        if (damage <= 0.0F) {
            return;
        }

        damage = applyFireProtectionToFlameDamage(target, damage);
        if (damage <= 0.0F) {
            return;
        }

        Entity owner = this.getOwner();
        DamageSource source = owner instanceof LivingEntity livingOwner
        	? this.level().damageSources().mobProjectile(this, livingOwner)
        	: this.level().damageSources().arrow(this, owner);

        // These values are saved so the hit can undo knockback and report the real health lost.
        int previousInvulnerableTime = target.invulnerableTime;
        Vec3 previousVelocity = target.getDeltaMovement();
        float healthBefore = target.getHealth();
        float absorptionBefore = target.getAbsorptionAmount();

        // Cleared first so invulnerability from an earlier hit does not block this damage; the
        // saved value is restored if the hurt is refused.
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source, damage);
        if (!hurt) {
            target.invulnerableTime = previousInvulnerableTime;
            return;
        }

        // Counts health plus absorption, for example 10 + 4 before and 10 + 2.9 after gives 1.1,
        // and never goes negative.
        float actualDamage = Math.max(
        	0.0F,
        	(healthBefore + absorptionBefore) - target.getHealth() - target.getAbsorptionAmount()
        );

        if (owner instanceof AbstractPyroEntity pyro && actualDamage > 0.0F) {
            pyro.onPyroPrimaryDamageDealt(target, actualDamage);
        }

        // Restoring velocity and clearing both impulse flags cancels the knockback that hurt
        // applied.
        target.setDeltaMovement(previousVelocity);
        target.hurtMarked = false;
        target.hasImpulse = false;

        // Clear invulnerability so the following flame impacts are not blocked.
        target.invulnerableTime = 0;

        if (critType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, critType);
        }

        refreshBurnWithoutImmediateFireDamage(target, BURN_SECONDS);

        // Kill credit is given to a merc owner only when this hit left the target dead or at zero
        // health.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F) && owner instanceof MercEntity merc) {
            merc.onEnemyKilled(target, MercEntity.WeaponSlot.PRIMARY, MercEntity.DamageKind.PROJECTILE);
        }
    }

    /**
     * Each Fire Protection level adds 2 points, capped at 20, and damage is scaled by (25 −
     * points) / 25; two pieces at level IV give 16 points, so 1.0 damage becomes 0.36.
     */
    private float applyFireProtectionToFlameDamage(LivingEntity target, float damage) {
        if (damage <= 0.0F) {
            return damage;
        }

        Holder<Enchantment> fireProtection = target.registryAccess()
        	.lookupOrThrow(Registries.ENCHANTMENT)
        	.getOrThrow(Enchantments.FIRE_PROTECTION);

        int epf = 0;
        for (ItemStack stack : target.getArmorSlots()) {
            if (stack.isEmpty()) {
                continue;
            }
            int level = EnchantmentHelper.getTagEnchantmentLevel(fireProtection, stack);
            if (level > 0) {
                epf += level * 2;
            }
        }

        if (epf <= 0) {
            return damage;
        }

        epf = Mth.clamp(epf, 0, 20);
        return damage * (25.0F - epf) / 25.0F;
    }

    /**
     * Linear falloff from BASE_DAMAGE at age 0 to BASE_DAMAGE × MIN_DAMAGE_FACTOR at full age; the
     * clamp keeps a loaded age beyond the limit from going lower.
     */
    private float computeBaseDamage() {
        float lifeFraction = this.lifeTicks / (float) MAX_LIFETIME_TICKS;
        lifeFraction = Mth.clamp(lifeFraction, 0.0F, 1.0F);
        float factor = 1.0F - (1.0F - MIN_DAMAGE_FACTOR) * lifeFraction;
        return BASE_DAMAGE * factor;
    }

    /**
     * Minecraft's entity tick applies fire damage when the remaining fire ticks are a multiple of
     * 20, so values here are kept just below one; a fresh burn becomes 119, and a current 140 is
     * lowered to 139.
     */
    private void refreshBurnWithoutImmediateFireDamage(LivingEntity target, int seconds) {
        int ticks = Math.max(1, seconds * 20 - 1);
        int current = target.getRemainingFireTicks();
        if (current < ticks) {
            target.setRemainingFireTicks(ticks);
            return;
        }

        if (current % 20 == 0) {
            target.setRemainingFireTicks(current - 1);
        }
    }

    /**
     * Excludes the owner, creative and spectator players, targets the merc owner rejects, and
     * allies; a flame with no owner can hit any other living entity.
     */
    private boolean canAffect(LivingEntity target) {
        Entity owner = this.getOwner();
        if (target == owner) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (owner instanceof MercEntity merc && !merc.isValidCombatTarget(target)) {
            return false;
        }
        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions dimensions = super.getDimensions(pose);
        return dimensions.withEyeHeight(dimensions.height() * 0.8F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("CritType", getCritType().name());
        tag.putInt("Life", this.lifeTicks);
        tag.putBoolean("IsBLU", isBluTeam());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setNoGravity(true);
        if (tag.contains("CritType")) {
            try {
                this.setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException exception) {
                this.setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            this.setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            this.setCritType(Tf2CritType.NONE);
        }
        if (tag.contains("Life")) {
            this.lifeTicks = tag.getInt("Life");
        }
        if (tag.contains("IsBLU")) {
            this.setTeamBlu(tag.getBoolean("IsBLU"));
        }
    }

    /**
     * Attacks and player interaction do not target the flame.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
