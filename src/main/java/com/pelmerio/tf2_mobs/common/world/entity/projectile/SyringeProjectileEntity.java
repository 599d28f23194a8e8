/*
 * A syringe-style arrow that syncs its crit tier and team colour to clients, damages living
 * targets with a scaled-down knockback impulse, and pins itself to blocks until a stuck-time limit
 * runs out. launch builds, tags, aims and spawns it; tick then runs either normal arrow flight or
 * a pinned mode that onHitBlock turns on and that tick re-applies both before and after
 * super.tick(). An entity hit runs resolveImpactCritType, computeDamage and hurt in that order,
 * then discards the syringe. Stuck state and the team cache are saved to and restored from NBT, so
 * a reloaded syringe stays pinned in place.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SyringeProjectileEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {

	public static final float BASE_DAMAGE = 1.0F;
	/**
	 * Stuck lifetime in ticks, counted only on the server in tick: 20 * 4 = 80 ticks, which is
	 * four seconds at the normal 20 ticks per second.
	 */
	public static final int DESPAWN_AFTER_STUCK = 20 * 4;

	/**
	 * The crit tier is synced as its enum ordinal and read back through fromOrdinal, so server and
	 * client must share the same Tf2CritType order.
	 */
	private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
			SynchedEntityData.defineId(SyringeProjectileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
			SynchedEntityData.defineId(SyringeProjectileEntity.class, EntityDataSerializers.BOOLEAN);

	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Becomes true once the team was read from a MercEntity owner, so cacheOwnerTeam stops asking;
	 * it is also saved to NBT.
	 */
	private boolean teamCached;

	private boolean stuck;
	/**
	 * Anchor computed by onHitBlock; it stays null until the first block hit, and
	 * holdStuckPosition skips setPos while it is null.
	 */
	@Nullable
	private Vec3 stuckExactPos;
	private Direction stuckFace = Direction.UP;
	private int stuckLifeTicks;
	private float stuckYaw;
	private float stuckPitch;

	public SyringeProjectileEntity(EntityType<? extends SyringeProjectileEntity> type, Level level) {
		super(type, level);
		this.setNoGravity(false);
		this.setCritArrow(false);
		// Pickup is disabled, so the arrow item returned by getDefaultPickupItem is never handed
		// out through pickup.
		this.pickup = Pickup.DISALLOWED;
	}

	public static SyringeProjectileEntity launch(
			Level level,
			EntityType<SyringeProjectileEntity> type,
			@Nullable Entity owner,
			Vec3 from,
			Vec3 dir,
			float speed,
			float inaccuracy,
			boolean crit
	) {
		// The boolean form maps true to CRIT and false to NONE, so it can never produce a
		// mini-crit.
		return launch(level, type, owner, from, dir, speed, inaccuracy, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
	}

	public static SyringeProjectileEntity launch(
			Level level,
			EntityType<SyringeProjectileEntity> type,
			@Nullable Entity owner,
			Vec3 from,
			Vec3 dir,
			float speed,
			float inaccuracy,
			Tf2CritType critType
	) {
		SyringeProjectileEntity syringe = new SyringeProjectileEntity(type, level);
		syringe.setOwner(owner);
		syringe.setPos(from.x, from.y, from.z);
		syringe.setCritType(critType);
		// The team is set at launch only for MercEntity owners; for other owners, cacheOwnerTeam
		// retries on each server tick.
		if (owner instanceof MercEntity merc) {
			syringe.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
			syringe.teamCached = true;
		}

		// A direction with squared length of 1e-6 or less falls back to +Z, so shoot always
		// receives a unit heading.
		Vec3 direction = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0.0, 0.0, 1.0);
		syringe.shoot(direction.x, direction.y, direction.z, speed, inaccuracy);
		level.addFreshEntity(syringe);
		return syringe;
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

	public void setCritType(@Nullable Tf2CritType type) {
		Tf2CritType safeType = type == null ? Tf2CritType.NONE : type;
		this.entityData.set(DATA_CRIT_TYPE, safeType.ordinal());
	}

	public boolean isCrit() {
		return this.getCritType().isCrit();
	}

	public boolean isMiniCrit() {
		return this.getCritType().isMiniCrit();
	}

	public boolean isAnyCrit() {
		return this.getCritType().isAnyCrit();
	}

	public boolean isBluTeam() {
		return this.entityData.get(DATA_IS_BLU);
	}

	public void setTeamBlu(boolean blu) {
		this.entityData.set(DATA_IS_BLU, blu);
	}

	@Override
	public void tick() {
		// Pinning runs before super.tick() so the parent arrow logic starts from the anchor with
		// zero velocity and physics off; only the server counts toward despawn, discarding on the
		// 80th stuck tick.
		if (this.stuck) {
			this.holdStuckPosition();
			if (!this.level().isClientSide && ++this.stuckLifeTicks >= DESPAWN_AFTER_STUCK) {
				if (!this.isRemoved()) {
					this.discard();
				}
			}
		} else {
			// In flight, noPhysics is cleared on every tick so the arrow collides normally again.
			this.noPhysics = false;
		}

		super.tick();

		// Re-applied after super.tick() so any position or rotation the parent tick produced is
		// overwritten; setting yRotO and xRotO to the same angles leaves no turn between frames.
		if (this.stuck) {
			this.holdStuckPosition();
			this.setYRot(this.stuckYaw);
			this.setXRot(this.stuckPitch);
			this.yRotO = this.stuckYaw;
			this.xRotO = this.stuckPitch;
		}

		// Clients only draw the trail while flying, and team caching runs only on the server.
		if (this.level().isClientSide) {
			if (!this.inGround && !this.stuck) {
				this.spawnCritTrail();
			}
			return;
		}

		this.cacheOwnerTeam();
	}

	private void holdStuckPosition() {
		if (this.stuckExactPos != null) {
			this.setPos(this.stuckExactPos.x, this.stuckExactPos.y, this.stuckExactPos.z);
		}
		this.setDeltaMovement(Vec3.ZERO);
		// inGround and noPhysics together keep the parent arrow code treating the syringe as
		// lodged.
		this.inGround = true;
		this.noPhysics = true;
	}

	/**
	 * This returns early once cached; if the owner is not a MercEntity, nothing is set and
	 * isBluTeam keeps its default of false.
	 */
	private void cacheOwnerTeam() {
		if (this.teamCached) {
			return;
		}

		Entity owner = this.getOwner();
		if (owner instanceof MercEntity merc) {
			this.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
			this.teamCached = true;
			return;
		}
	}

	private void spawnCritTrail() {
		// Only full crits leave a trail; mini-crits do not.
		if (!this.isCrit()) {
			return;
		}

		boolean blu = this.isBluTeam();
		// The first three values give BLU syringes the colour (0.2, 0.2, 1.0) and all others (1.0,
		// 0.15, 0.15).
		CritParticleOptions particle = new CritParticleOptions(
				blu ? 0.2F : 1.0F,
				blu ? 0.2F : 0.15F,
				blu ? 1.0F : 0.15F,
				0.08F,
				true,
				0.0F,
				0.02F
		);
		this.level().addParticle(particle, this.getX(), this.getY(), this.getZ(), 0.0, 1.0, 0.0);
	}

	/**
	 * Starts from the tier set at launch and combines it through max with the crit that Tf2Crits
	 * resolves for this target, using base damage, the secondary slot and projectile damage as
	 * context.
	 */
	protected Tf2CritType resolveImpactCritType(LivingEntity target, Vec3 impact) {
		Tf2CritType result = this.getCritType();
		Tf2CritContext context = new Tf2CritContext(
				this,
				this.getOwner(),
				target,
				null,
				BASE_DAMAGE,
				MercEntity.WeaponSlot.SECONDARY,
				MercEntity.DamageKind.PROJECTILE
		);
		result = result.max(Tf2Crits.resolveTargetTakenCrits(context));
		return result;
	}

	/**
	 * Damage is BASE_DAMAGE times the tier's multiplier; target and impact are unused here, but
	 * the method is protected and can be overridden.
	 */
	protected float computeDamage(LivingEntity target, Vec3 impact, Tf2CritType critType) {
		return BASE_DAMAGE * critType.damageMultiplier();
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		if (this.level().isClientSide) {
			return;
		}

		Entity entity = hit.getEntity();
		// Hitting a non-living entity, or an owner or ally, removes the syringe without dealing
		// damage.
		if (!(entity instanceof LivingEntity target)) {
			this.discard();
			return;
		}

		if (!this.canAffectEntity(target)) {
			this.discard();
			return;
		}

		Vec3 impact = this.computeEntityImpactPoint(hit, target);
		Tf2CritType critType = this.resolveImpactCritType(target, impact);
		float damage = this.computeDamage(target, impact, critType);
		// Damage of zero or less discards the syringe without calling hurt.
		if (damage <= 0.0F) {
			this.discard();
			return;
		}

		Entity owner = this.getOwner();
		// A living owner gets a mob-projectile source; any other owner, including null, gets an
		// arrow source.
		DamageSource source = owner instanceof LivingEntity livingOwner
				? this.level().damageSources().mobProjectile(this, livingOwner)
				: this.level().damageSources().arrow(this, owner);

		// These values are taken before hurt so that the real damage dealt and the knockback it
		// adds can be measured afterwards.
		int previousInvulnerableTime = target.invulnerableTime;
		Vec3 previousVelocity = target.getDeltaMovement();
		float healthBefore = target.getHealth();
		float absorptionBefore = target.getAbsorptionAmount();

		// Clearing the hurt cooldown lets rapid syringes each land; if hurt is refused, the old
		// cooldown is restored.
		target.invulnerableTime = 0;
		boolean hurt = target.hurt(source, damage);
		if (!hurt) {
			target.invulnerableTime = previousInvulnerableTime;
			this.discard();
			return;
		}

		// Counts health plus absorption lost. For example, 20 health and 4 absorption before, then
		// 20 and 1 after, gives 24 - 21 = 3.
		float actualDamage = Math.max(
				0.0F,
				(healthBefore + absorptionBefore) - target.getHealth() - target.getAbsorptionAmount()
		);

		Vec3 afterVelocity = target.getDeltaMovement();
		// The velocity change caused by hurt is treated as vanilla knockback and scaled per axis,
		// by default 20% horizontal and 10% vertical. For example, an impulse of (0.4, 0.36, 0)
		// keeps (0.08, 0.036, 0), added to the old velocity.
		Vec3 vanillaImpulse = afterVelocity.subtract(previousVelocity);
		double horizontalRetention = 0.20D;
		double verticalRetention = 0.10D;
		if (owner instanceof MercEntity merc) {
			horizontalRetention = merc.keepVanillaKnockbackHorizontal(MercEntity.WeaponSlot.SECONDARY);
			verticalRetention = merc.keepVanillaKnockbackVertical(MercEntity.WeaponSlot.SECONDARY);
		}
		Vec3 keptImpulse = new Vec3(
				vanillaImpulse.x * horizontalRetention,
				vanillaImpulse.y * verticalRetention,
				vanillaImpulse.z * horizontalRetention
		);
		target.setDeltaMovement(previousVelocity.add(keptImpulse));
		// These flags make the changed velocity apply and get sent to clients.
		target.hurtMarked = true;
		target.hasImpulse = true;
		// Cleared again after the hit so the next syringe is not blocked by the cooldown hurt just
		// set.
		target.invulnerableTime = 0;

		if (critType.isAnyCrit()) {
			Tf2Crits.playImpactSound(target, critType);
		}

		// A kill is credited only when this hit removed health or absorption, the target is dead,
		// and the owner is a MercEntity.
		if (actualDamage > 0.0F
				&& (!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F)
				&& owner instanceof MercEntity merc) {
			merc.onEnemyKilled(target, MercEntity.WeaponSlot.SECONDARY, MercEntity.DamageKind.PROJECTILE);
		}

		this.discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		// Once stuck, later block hits are ignored, so the anchor and stuck timer are set only
		// once.
		if (this.stuck) {
			return;
		}

		this.stuck = true;
		this.stuckLifeTicks = 0;
		this.stuckFace = hit.getDirection();
		this.stuckYaw = this.getYRot();
		this.stuckPitch = this.getXRot();

		Vec3 hitPosition = hit.getLocation();
		// Outward normal of the face that was hit, with straight up used if its length comes out
		// too short.
		Vec3 normal = Vec3.atLowerCornerOf(this.stuckFace.getNormal()).normalize();
		if (normal.lengthSqr() < 0.9) {
			normal = new Vec3(0.0, 1.0, 0.0);
		}

		double halfX = this.getBbWidth() * 0.5;
		double halfY = this.getBbHeight() * 0.5;
		double halfZ = this.getBbWidth() * 0.5;
		// Pushes the centre out by the half-extent along the face's axis plus 0.001. For example,
		// a top-face hit with a box 0.5 tall moves it 0.25 + 0.001 = 0.251 up, out of the block.
		double pushOutDistance =
				Math.abs(normal.x) * halfX
						+ Math.abs(normal.y) * halfY
						+ Math.abs(normal.z) * halfZ
						+ 0.001;

		Vec3 finalPosition = hitPosition.add(normal.scale(pushOutDistance));

		this.stuckExactPos = finalPosition;
		this.setPos(finalPosition.x, finalPosition.y, finalPosition.z);
		this.setDeltaMovement(Vec3.ZERO);
		this.inGround = true;
		// Turns off the vanilla arrow crit flag once the syringe is lodged.
		this.setCritArrow(false);
		this.noPhysics = true;
	}

	@Override
	protected void onHit(HitResult result) {
		// Replaces the parent dispatch: only entity and block hits are handled, and any other hit
		// type does nothing.
		if (result.getType() == HitResult.Type.ENTITY) {
			this.onHitEntity((EntityHitResult) result);
		} else if (result.getType() == HitResult.Type.BLOCK) {
			this.onHitBlock((BlockHitResult) result);
		}
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		// The owner and its allies are filtered out before the parent collision check, so syringes
		// fly through them.
		return this.canAffectEntity(target) && super.canHitEntity(target);
	}

	private boolean canAffectEntity(Entity target) {
		Entity owner = this.getOwner();
		if (target == owner) {
			return false;
		}
		// With no owner, every entity except a null match can be affected; otherwise allies of the
		// owner are excluded.
		return owner == null || !Tf2Teams.areAllies(owner, target);
	}

	private Vec3 computeEntityImpactPoint(EntityHitResult hit, LivingEntity target) {
		AABB box = target.getBoundingBox();
		double x = Mth.clamp(this.getX(), box.minX, box.maxX);
		// Clamps the syringe into the target's box, using the higher of the current and previous y
		// for the height.
		double y = Mth.clamp(Math.max(this.getY(), this.yOld), box.minY, box.maxY);
		double z = Mth.clamp(this.getZ(), box.minZ, box.maxZ);
		return new Vec3(x, y, z);
	}

	@Override
	protected float getWaterInertia() {
		return 0.8F;
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return new ItemStack(Items.ARROW);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// The crit tier is saved by name rather than by ordinal.
		tag.putString("CritType", this.getCritType().name());
		tag.putBoolean("IsBLU", this.isBluTeam());
		tag.putBoolean("TeamCached", this.teamCached);
		tag.putBoolean("Stuck", this.stuck);
		tag.putInt("StuckFace", this.stuckFace.get3DDataValue());
		tag.putInt("StuckLife", this.stuckLifeTicks);
		// Anchor and angles are written only after a block hit has set the anchor.
		if (this.stuckExactPos != null) {
			tag.putDouble("StuckX", this.stuckExactPos.x);
			tag.putDouble("StuckY", this.stuckExactPos.y);
			tag.putDouble("StuckZ", this.stuckExactPos.z);
			tag.putFloat("StuckYaw", this.stuckYaw);
			tag.putFloat("StuckPitch", this.stuckPitch);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Gravity is forced back on after the parent data is loaded.
		this.setNoGravity(false);

		// An unknown name falls back to NONE; a boolean Crit key is also accepted, and with
		// neither key the tier is NONE.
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

		if (tag.contains("IsBLU")) {
			this.setTeamBlu(tag.getBoolean("IsBLU"));
		}
		if (tag.contains("TeamCached")) {
			this.teamCached = tag.getBoolean("TeamCached");
		}

		this.stuck = tag.getBoolean("Stuck");
		// A missing StuckFace reads as 0, which maps to DOWN.
		this.stuckFace = Direction.from3DDataValue(tag.getInt("StuckFace"));
		this.stuckLifeTicks = tag.getInt("StuckLife");

		if (tag.contains("StuckYaw")) {
			this.stuckYaw = tag.getFloat("StuckYaw");
		}
		if (tag.contains("StuckPitch")) {
			this.stuckPitch = tag.getFloat("StuckPitch");
		}
		// The syringe is re-pinned only when it is stuck and all three coordinates are present;
		// otherwise the anchor stays null.
		if (this.stuck && tag.contains("StuckX") && tag.contains("StuckY") && tag.contains("StuckZ")) {
			double x = tag.getDouble("StuckX");
			double y = tag.getDouble("StuckY");
			double z = tag.getDouble("StuckZ");
			this.stuckExactPos = new Vec3(x, y, z);
			this.setPos(x, y, z);
			this.setDeltaMovement(Vec3.ZERO);
			this.inGround = true;
			this.noPhysics = true;
			this.setYRot(this.stuckYaw);
			this.setXRot(this.stuckPitch);
			this.yRotO = this.stuckYaw;
			this.xRotO = this.stuckPitch;
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.geoCache;
	}
}
