/*
 * A thrown jar that acts once, on the server, at its first hit. It gives Soaked to every living,
 * non-allied entity whose bounding box comes within four blocks of the hit point, and puts out
 * fire on the owner and its allies in that range. After that it spawns splash particles, plays a
 * sound and discards itself.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ThrownJarate extends ThrowableItemProjectile {

	private static final double SPLASH_RADIUS = 4.0;
	private static final int SOAKED_DURATION = 200;
	/**
	 * Packed colour passed as the data value of the splash level event.
	 */
	private static final int SPLASH_COLOR = 0xE6_D4_4A;

	public ThrownJarate(EntityType<ThrownJarate> entityType, Level level) {
		super(entityType, level);
	}

	public ThrownJarate(EntityType<ThrownJarate> entityType, LivingEntity owner, Level level) {
		super(entityType, owner, level);
	}

	@Override
	protected Item getDefaultItem() {
		return (Item) ModItems.JARATE.get();
	}

	@Override
	protected void onHit(HitResult result) {
		if (this.level().isClientSide) {
			return;
		}

		Vec3 center = result.getLocation();
		this.applySplash(center);
		this.spawnSplashParticles(center);
		this.playSplashSound(center);
		this.discard();
	}

	private void applySplash(Vec3 center) {
		Entity owner = this.getOwner();
		// The search cube reaches 4 blocks along each axis; its corners lie beyond the radius, so
		// isBoundingBoxInsideSplash trims the set to a sphere.
		AABB searchBox = new AABB(center, center).inflate(SPLASH_RADIUS);
		List<LivingEntity> entities = this.level().getEntitiesOfClass(
				LivingEntity.class,
				searchBox,
				e -> e != null && e.isAlive()
		);

		for (LivingEntity living : entities) {
			if (!this.isBoundingBoxInsideSplash(living, center)) {
				continue;
			}

			// The owner and allies are not soaked; only their fire is put out.
			if (living == owner || this.isAlliedToOwner(owner, living)) {
				living.clearFire();
				continue;
			}

			// 200 ticks, which is ten seconds, at amplifier 0.
			living.addEffect(new MobEffectInstance(ModEffects.SOAKED, SOAKED_DURATION, 0));
		}
	}

	private boolean isBoundingBoxInsideSplash(LivingEntity living, Vec3 center) {
		double radiusSq = SPLASH_RADIUS * SPLASH_RADIUS;
		return this.distanceToAabbSqr(center, living.getBoundingBox()) <= radiusSq;
	}

	/**
	 * Squared distance from the point to the nearest point of the box, which is zero when the
	 * point is inside. For example, centre (0,0,0) and a box spanning x 3 to 4 gives 9, which is
	 * within 16.
	 */
	private double distanceToAabbSqr(Vec3 point, AABB box) {
		double x = Mth.clamp(point.x, box.minX, box.maxX);
		double y = Mth.clamp(point.y, box.minY, box.maxY);
		double z = Mth.clamp(point.z, box.minZ, box.maxZ);
		double dx = point.x - x;
		double dy = point.y - y;
		double dz = point.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * An owner is allied to a target through vanilla isAlliedTo, or through a shared Tf2 team
	 * other than NONE; with no owner, no target counts as an ally.
	 */
	private boolean isAlliedToOwner(@Nullable Entity owner, LivingEntity target) {
		if (owner == null) {
			return false;
		}
		if (owner.isAlliedTo(target)) {
			return true;
		}

		Tf2Team ownerTeam = Tf2Teams.getTeam(owner);
		if (ownerTeam == Tf2Team.NONE) {
			return false;
		}

		Tf2Team targetTeam = Tf2Teams.getTeam(target);
		return targetTeam != Tf2Team.NONE && targetTeam == ownerTeam;
	}

	private void spawnSplashParticles(Vec3 center) {
		if (this.level() instanceof ServerLevel serverLevel) {
			// The same level event is fired twice at the block containing the hit point.
			this.level().levelEvent(2002, BlockPos.containing(center), SPLASH_COLOR);
			this.level().levelEvent(2002, BlockPos.containing(center), SPLASH_COLOR);
		}
	}

	private void playSplashSound(Vec3 center) {
		this.level().playSound(null, center.x, center.y, center.z, (SoundEvent) ModSounds.JAR_EXPLODE.get(), SoundSource.NEUTRAL, 0.6F, 1.0F);
	}

	@Override
	public void handleEntityEvent(byte id) {
		// Entity event 3 is swallowed; every other id goes to the parent handler.
		if (id == 3) {
			return;
		}
		super.handleEntityEvent(id);
	}
}
