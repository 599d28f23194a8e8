/*
 * Implements a thrown jar whose impact, handled on the server only, soaks every living entity
 * whose bounding box lies within four blocks of the hit point. onHit runs a fixed sequence:
 * applySplash picks targets, then particles and sound are emitted, then the projectile is
 * discarded. Targets are chosen in two stages, a cube search followed by an exact nearest-point
 * distance test. The thrower and its allies are extinguished instead of soaked; alliance means
 * either the vanilla isAlliedTo check or a shared Tf2 team other than NONE.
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

public class ThrownMadMilk extends ThrowableItemProjectile {

    /**
     * Used both to grow the search cube and as the exact distance limit; the distance test
     * compares squared values, so the limit is 16.
     */
    private static final double SPLASH_RADIUS = 4.0D;
    /**
     * 200 ticks, which is ten seconds at the standard 20 ticks per second.
     */
    private static final int SOAKED_DURATION = 20 * 10;
    private static final int SPLASH_COLOR = 0xFFFFFF;

    public ThrownMadMilk(EntityType<? extends ThrownMadMilk> type, Level level) {
        super(type, level);
    }

    public ThrownMadMilk(EntityType<? extends ThrownMadMilk> type, Level level, LivingEntity owner) {
        super(type, owner, level);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.MAD_MILK.get();
    }

    @Override
    protected void onHit(HitResult result) {
        // On the client the projectile neither applies effects nor removes itself here.
        if (this.level().isClientSide) {
            return;
        }

        Vec3 center = result.getLocation();
        this.applySplash(center);
        this.spawnSplashParticles(center);
        this.playSplashSound(center);
        // Removal comes last, after the splash has already been applied from this hit.
        this.discard();
    }

    private void applySplash(Vec3 center) {
        Entity owner = this.getOwner();
        // A zero-size box at the hit point inflated by 4 forms an 8x8x8 cube; its corners are
        // farther than 4 blocks away, so entities found here are filtered again below.
        AABB searchBox = new AABB(center, center).inflate(SPLASH_RADIUS);
        List<LivingEntity> entities = this.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                entity -> entity != null && entity.isAlive()
        );

        for (LivingEntity living : entities) {
            if (!this.isBoundingBoxInsideSplash(living, center)) {
                continue;
            }

            // The owner and allies are never given the effect, only extinguished.
            if (living == owner || this.isAlliedToOwner(owner, living)) {
                living.clearFire();
                continue;
            }

            // Amplifier 0, applied to every other living entity in range, including ones with no
            // team.
            living.addEffect(new MobEffectInstance(ModEffects.MAD_MILK, SOAKED_DURATION, 0));
        }
    }

    private boolean isBoundingBoxInsideSplash(LivingEntity living, Vec3 center) {
        return this.distanceToAabbSqr(center, living.getBoundingBox()) <= SPLASH_RADIUS * SPLASH_RADIUS;
    }

    /**
     * Clamping the point onto the box on each axis gives the nearest box point, and a point inside
     * the box yields 0. For example, a hit at (0,0,0) and a box spanning x 3..4, y -1..1, z -1..1
     * clamps to (3,0,0), giving 9, which is within 16.
     */
    private double distanceToAabbSqr(Vec3 point, AABB box) {
        double clampedX = Mth.clamp(point.x, box.minX, box.maxX);
        double clampedY = Mth.clamp(point.y, box.minY, box.maxY);
        double clampedZ = Mth.clamp(point.z, box.minZ, box.maxZ);
        double dx = point.x - clampedX;
        double dy = point.y - clampedY;
        double dz = point.z - clampedZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * With no owner nothing counts as allied. Two entities that both have team NONE are never
     * allied through the Tf2 check, only through isAlliedTo.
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
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        // Emitted twice at the block containing the hit point, with SPLASH_COLOR passed as the
        // event data.
        this.level().levelEvent(2002, BlockPos.containing(center), SPLASH_COLOR);
        this.level().levelEvent(2002, BlockPos.containing(center), SPLASH_COLOR);
    }

    private void playSplashSound(Vec3 center) {
        // A null player argument means the sound is sent to all nearby players, the thrower
        // included.
        this.level().playSound(
                null,
                center.x,
                center.y,
                center.z,
                ModSounds.JAR_EXPLODE.get(),
                SoundSource.NEUTRAL,
                0.6F,
                1.0F
        );
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Suppress the default handling of event 3
        if (id == 3) {
            return;
        }
        super.handleEntityEvent(id);
    }
}
