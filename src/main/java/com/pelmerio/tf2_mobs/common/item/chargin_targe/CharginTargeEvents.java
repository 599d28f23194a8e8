/*
 * Runs a timed forward rush ("charge") for any living entity, keeping all charge state in the
 * entity's persistent data rather than on the item. startCharge checks its preconditions, stores
 * an active flag, tick counters and a horizontal heading, adds speed and step-height modifiers and
 * tells a server player's client. Each server tick onLivingTick counts down the post-impact crit
 * window and drives tickActiveCharge, which steers, forces velocity and looks for someone ahead.
 * The charge ends through stopCharge on a hit, a wall or timeout, and stopCharge must follow every
 * successful startCharge so the modifiers come off. Damage hooks crit the charger's direct hits
 * while the window lasts and cut fire and explosion damage for targe holders, and two AI gates
 * decide when a mob may start a charge.
 */
package com.pelmerio.tf2_mobs.common.item.chargin_targe;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "tf2_mobs")
public final class CharginTargeEvents {
    /**
     * Keys in the entity's persistent data tag, shared by every method below through chargeData.
     */
    private static final String TAG_ACTIVE = "Tf2ChargeActive";
    private static final String TAG_TICKS_LEFT = "Tf2ChargeTicksLeft";
    private static final String TAG_TICKS_ELAPSED = "Tf2ChargeTicksElapsed";
    private static final String TAG_DIR_X = "Tf2ChargeDirX";
    private static final String TAG_DIR_Z = "Tf2ChargeDirZ";
    /**
     * Kept apart from the other charge keys, so clearChargeState leaves a crit window granted by
     * an impact in place after the charge ends.
     */
    private static final String TAG_BUFF_TICKS = "Tf2ChargeCritBuffTicks";

    /**
     * A fixed id lets removeModifier find the exact modifier added here, so a repeated start
     * replaces it instead of stacking it.
     */
    private static final ResourceLocation CHARGE_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "chargin_targe_charge_speed");

    private static final ResourceLocation CHARGE_STEP_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "chargin_targe_charge_step");

    /**
     * Added to STEP_HEIGHT with ADD_VALUE, so a charger walks up one extra block of height without
     * jumping.
     */
    private static final double CHARGE_STEP_BONUS = 1.0D;

    /**
     * Horizontal speed written straight into delta movement every charge tick; the vertical part
     * is left alone.
     */
    private static final double CHARGE_MOVE_SPEED = 1.14D;
    /**
     * Share of the current look direction blended into the stored heading each tick; heading (1,0)
     * with look (0,1) becomes (0.85,0.15), about a 10 degree turn.
     */
    private static final double CHARGE_STEER_FACTOR = 0.15D;
    /**
     * An impact grants the crit window only if at least this many ticks had already elapsed before
     * the tick of the hit.
     */
    private static final int CHARGE_MIN_FULL_IMPACT_TICKS = 14;

    private static final int CHARGE_DAMAGE_BUFF_TICKS = 20;

    private static final float CHARGE_IMPACT_DAMAGE = 4.0F;
    /**
     * Both in blocks: the box inflation around the charger and its extra stretch along the
     * heading.
     */
    private static final double CHARGE_TARGET_DETECT_RADIUS = 1.5D;
    private static final double CHARGE_TARGET_DETECT_REACH = 1.5D;

    /**
     * Largest vertical gap allowed for the AI gates and for impact candidates.
     */
    private static final double CHARGE_Y_DIFF_LIMIT = 3.5D;

    private CharginTargeEvents() {
    }

    private static CompoundTag chargeData(LivingEntity entity) {
        return entity.getPersistentData();
    }

    public static boolean isCharging(LivingEntity entity) {
        return chargeData(entity).getBoolean(TAG_ACTIVE);
    }

    /**
     * Clamped so a missing key, read as 0, or a negative value means no buff.
     */
    public static int getChargeBuffTicks(LivingEntity entity) {
        return Math.max(0, chargeData(entity).getInt(TAG_BUFF_TICKS));
    }

    private static void setChargeBuffTicks(LivingEntity entity, int ticks) {
        chargeData(entity).putInt(TAG_BUFF_TICKS, Math.max(0, ticks));
    }

    /**
     * Resets every charge key except the buff ticks.
     */
    private static void clearChargeState(LivingEntity entity) {
        CompoundTag data = chargeData(entity);
        data.putBoolean(TAG_ACTIVE, false);
        data.putInt(TAG_TICKS_LEFT, 0);
        data.putInt(TAG_TICKS_ELAPSED, 0);
        data.putDouble(TAG_DIR_X, 0.0D);
        data.putDouble(TAG_DIR_Z, 0.0D);
    }

    /**
     * Server-side only; any failed check returns false before state is written, so onUseTick
     * spends no cooldown or durability on a refused start.
     */
    public static boolean startCharge(LivingEntity user, net.minecraft.world.item.ItemStack stack) {
        if (!user.isAlive()) return false;
        if (!(stack.getItem() instanceof CharginTargeItem)) return false;
        if (user.level().isClientSide) return false;

        if (isCharging(user)) return false;
        if (CharginTargeItem.isOnCooldown(stack, user.level())) return false;
        if (!user.onGround()) return false;

        // The heading is the look direction flattened onto the ground; looking almost straight up
        // or down gives a near-zero length and the charge is refused rather than normalizing a
        // zero vector.
        Vec3 look = user.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 1.0E-6D) return false;
        horizontal = horizontal.normalize();

        CompoundTag data = chargeData(user);
        data.putBoolean(TAG_ACTIVE, true);
        data.putInt(TAG_TICKS_LEFT, CharginTargeItem.CHARGE_DURATION_TICKS);
        data.putInt(TAG_TICKS_ELAPSED, 0);
        data.putDouble(TAG_DIR_X, horizontal.x);
        data.putDouble(TAG_DIR_Z, horizontal.z);

        // Only server players get a packet, for the client-side state mirror.
        syncChargeState(user, true, CharginTargeItem.CHARGE_DURATION_TICKS);

        AttributeInstance speed = user.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Removing first keeps the call repeatable, since an attribute rejects a second
            // modifier with the same id; ADD_MULTIPLIED_TOTAL 0.75 multiplies final speed by 1.75,
            // e.g. 0.1 becomes 0.175.
            speed.removeModifier(CHARGE_SPEED_ID);
            speed.addTransientModifier(new AttributeModifier(
                    CHARGE_SPEED_ID, 0.75D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        applyChargeStepBonus(user);

        if (user instanceof AbstractDemomanEntity) {
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    ModSounds.DEMOMAN_CHARGE.get(), SoundSource.NEUTRAL, 0.6F, 1.0F);
        }

        return true;
    }

    /**
     * Undoes everything startCharge set up and tells the client; reached on impact, wall, timeout,
     * death or a zeroed heading.
     */
    public static void stopCharge(LivingEntity user) {
        AttributeInstance speed = user.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(CHARGE_SPEED_ID);
        }
        removeChargeStepBonus(user);

        clearChargeState(user);
        syncChargeState(user, false, 0);
    }

    private static void applyChargeStepBonus(LivingEntity user) {
        AttributeInstance stepHeight = user.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight == null) return;

        stepHeight.removeModifier(CHARGE_STEP_ID);
        stepHeight.addTransientModifier(new AttributeModifier(
                CHARGE_STEP_ID, CHARGE_STEP_BONUS, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void removeChargeStepBonus(LivingEntity user) {
        AttributeInstance stepHeight = user.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight == null) return;
        stepHeight.removeModifier(CHARGE_STEP_ID);
    }

    /**
     * AI gate for any mob charge: the charger preconditions, a hostile visible target on the same
     * vertical band, and 180 to 800 squared blocks away, which is about 13.4 to 28.3 blocks.
     */
    public static boolean canMobUseCharge(Mob mob, LivingEntity target, net.minecraft.world.item.ItemStack stack) {
        // Unlike canDemomanUseCharge, this gate also accepts null arguments and checks only
        // vanilla alliance, not Tf2Teams.
        if (mob == null || target == null) return false;
        if (!mob.isAlive() || !target.isAlive()) return false;
        if (!(stack.getItem() instanceof CharginTargeItem)) return false;
        if (mob.level().isClientSide) return false;
        if (isCharging(mob)) return false;
        if (CharginTargeItem.isOnCooldown(stack, mob.level())) return false;
        if (!mob.onGround()) return false;
        if (mob.isAlliedTo(target)) return false;
        if (!mob.hasLineOfSight(target)) return false;

        double dy = Math.abs(mob.getY() - target.getY());
        if (dy > CHARGE_Y_DIFF_LIMIT) return false;

        double distSqr = mob.distanceToSqr(target);
        return distSqr >= 180.0D && distSqr <= 800.0D;
    }

    /**
     * Adds Tf2Teams alliance and a shield check to the shared preconditions and uses a wider
     * window of 20 to 900 squared blocks, about 4.5 to 30 blocks.
     */
    public static boolean canDemomanUseCharge(AbstractDemomanEntity demoman, LivingEntity target, net.minecraft.world.item.ItemStack stack) {
        if (!demoman.isAlive() || !target.isAlive()) return false;
        if (!(stack.getItem() instanceof CharginTargeItem)) return false;
        if (demoman.level().isClientSide) return false;

        if (isCharging(demoman)) return false;
        if (CharginTargeItem.isOnCooldown(stack, demoman.level())) return false;
        if (!demoman.onGround()) return false;

        if (demoman.isAlliedTo(target)) return false;
        if (Tf2Teams.areAllies(demoman, target)) return false;

        if (!demoman.hasLineOfSight(target)) return false;
        if (!demoman.hasKnightShieldOffhand()) return false;

        double dy = Math.abs(demoman.getY() - target.getY());
        if (dy > CHARGE_Y_DIFF_LIMIT) return false;

        double distSq = demoman.distanceToSqr(target);
        return distSq >= 20.0D && distSq <= 900.0D;
    }

    /**
     * Turns the mover toward the target's eyes by at most yawStep and pitchStep degrees per call,
     * approachDegrees taking the short way round.
     */
    public static void faceChargeTargetSlow(LivingEntity mover, LivingEntity target, float yawStep, float pitchStep) {
        Vec3 eye = mover.getEyePosition();
        Vec3 targetPos = target.getEyePosition();
        Vec3 to = targetPos.subtract(eye);

        // Yaw 0 faces +Z while atan2 here measures from +X, hence the 90 degree shift; a target
        // straight along +Z gives 90 minus 90, which is 0.
        float desiredYaw = (float) (Mth.atan2(to.z, to.x) * (180.0D / Math.PI)) - 90.0F;
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
        // Looking up is negative pitch, so the angle is negated; a target straight overhead gives
        // -90.
        float desiredPitch = (float) (-Mth.atan2(to.y, horiz) * (180.0D / Math.PI));

        float newYaw = Mth.approachDegrees(mover.getYRot(), desiredYaw, yawStep);
        float newPitch = Mth.approachDegrees(mover.getXRot(), desiredPitch, pitchStep);

        mover.setYRot(newYaw);
        mover.setXRot(newPitch);
        mover.setYBodyRot(newYaw);
        mover.setYHeadRot(newYaw);

        // Setting the previous-tick rotations to the new ones stops renderers from interpolating
        // between old and new angles.
        mover.yRotO = newYaw;
        mover.yBodyRotO = newYaw;
        mover.yHeadRotO = newYaw;
        mover.xRotO = newPitch;
    }

    /**
     * Server-only driver for every living entity; the buff counts down each tick whether or not
     * the entity is charging.
     */
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide) return;

        tickChargeBuff(living);

        if (isCharging(living)) {
            tickActiveCharge(living);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Crit runs first and resistance then scales its result, so a charger's crit on a targe
        // holder is still reduced.
        applyChargeCrit(event, source);
        applyTargeResistance(event, target, source);
    }

    private static void applyChargeCrit(LivingDamageEvent.Pre event, DamageSource source) {
        Entity attackerEntity = source.getEntity();
        Entity direct = source.getDirectEntity();

        if (!(attackerEntity instanceof LivingEntity attacker)) return;
        if (attacker.level().isClientSide) return;
        if (getChargeBuffTicks(attacker) <= 0) return;

        // A hit counts only when the attacker is also the direct entity, so projectiles the
        // attacker owns are not boosted; the impact that grants the window is dealt before the
        // buff is set.
        if (direct != attacker) return;

        Tf2CritType critType = Tf2CritType.CRIT;
        event.setNewDamage(Tf2Crits.applyDamage(event.getNewDamage(), critType));
        Tf2Crits.playImpactSound(event.getEntity(), critType);
    }

    /**
     * Targe in either hand: fire, by tag or from a flame projectile, is halved and explosions drop
     * to 70%; fire wins when both match because of the early return.
     */
    private static void applyTargeResistance(LivingDamageEvent.Pre event, LivingEntity target, DamageSource source) {
        if (target.level().isClientSide) return;
        if (!CharginTargeItem.isEquippedBy(target)) return;

        float amount = event.getNewDamage();

        if (isCharginTargeFireDamage(source)) {
            event.setNewDamage(amount * 0.50F);
            return;
        }

        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            event.setNewDamage(amount * 0.70F);
        }
    }

    /**
     * One decrement per server tick, so the 20-tick window lasts about a second and stops at 0.
     */
    private static void tickChargeBuff(LivingEntity entity) {
        int buffTicks = getChargeBuffTicks(entity);
        if (buffTicks > 0) {
            setChargeBuffTicks(entity, buffTicks - 1);
        }
    }

    private static void tickActiveCharge(LivingEntity entity) {
        CompoundTag data = chargeData(entity);
        int ticksLeft = data.getInt(TAG_TICKS_LEFT);
        int elapsed = data.getInt(TAG_TICKS_ELAPSED);

        // Ends the charge when the countdown is spent or the charger has died.
        if (ticksLeft <= 0 || !entity.isAlive()) {
            stopCharge(entity);
            return;
        }

        Vec3 storedDir = new Vec3(data.getDouble(TAG_DIR_X), 0.0D, data.getDouble(TAG_DIR_Z));
        // A zero heading, as left by clearChargeState, ends the charge instead of normalizing
        // nothing.
        if (storedDir.lengthSqr() < 1.0E-6D) {
            stopCharge(entity);
            return;
        }
        storedDir = storedDir.normalize();

        // Demomen stop pathing and turn at most 6 degrees a tick toward their target, and the
        // steering blend below then follows that turn.
        if (entity instanceof AbstractDemomanEntity demoman) {
            demoman.getNavigation().stop();
            LivingEntity target = demoman.getTarget();
            if (target != null && target.isAlive()) {
                faceChargeTargetSlow(demoman, target, 6.0F, 6.0F);
            }
        }

        Vec3 look = entity.getLookAngle();
        Vec3 lookHorizontal = new Vec3(look.x, 0.0D, look.z);
        if (lookHorizontal.lengthSqr() > 1.0E-6D) {
            lookHorizontal = lookHorizontal.normalize();
            storedDir = storedDir.scale(1.0D - CHARGE_STEER_FACTOR).add(lookHorizontal.scale(CHARGE_STEER_FACTOR));
            if (storedDir.lengthSqr() > 1.0E-6D) storedDir = storedDir.normalize();
        }

        // A player's upward motion is zeroed so jumping cannot lift a charge; hurtMarked makes the
        // server send the changed velocity to that player.
        if (entity instanceof Player && entity.getDeltaMovement().y > 0.0D) {
            Vec3 movement = entity.getDeltaMovement();
            entity.setDeltaMovement(movement.x, 0.0D, movement.z);
            entity.hurtMarked = true;
        }

        data.putDouble(TAG_DIR_X, storedDir.x);
        data.putDouble(TAG_DIR_Z, storedDir.z);

        // The current vertical speed is kept so gravity and falls still apply during a charge.
        Vec3 current = entity.getDeltaMovement();
        Vec3 forced = new Vec3(
                storedDir.x * CHARGE_MOVE_SPEED,
                current.y,
                storedDir.z * CHARGE_MOVE_SPEED
        );
        entity.setDeltaMovement(forced);
        entity.hasImpulse = true;
        entity.hurtMarked = true;

        // Impact detection uses the freshly steered heading; a hit deals damage and ends the
        // charge in the same tick.
        LivingEntity hit = findChargeImpactTarget(entity, storedDir);
        if (hit != null) {
            doChargeImpact(entity, hit, elapsed);
            stopCharge(entity);
            return;
        }

        // Only non-demoman chargers stop at a wall; demomen keep pushing until a hit or timeout.
        if (!(entity instanceof AbstractDemomanEntity) && entity.horizontalCollision) {
            stopCharge(entity);
            return;
        }

        // With 40 duration ticks, elapsed runs from 0 to 39, so a hit at elapsed 14 or later earns
        // the buff.
        data.putInt(TAG_TICKS_LEFT, ticksLeft - 1);
        data.putInt(TAG_TICKS_ELAPSED, elapsed + 1);

        // Stops in the tick the last count is used, so no tick starts with ticksLeft at 0 for a
        // live charger.
        if (ticksLeft - 1 <= 0) {
            stopCharge(entity);
        }
    }

    private static void syncChargeState(LivingEntity entity, boolean charging, int durationTicks) {
        if (entity instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new ClientboundCharginTargeChargePacket(charging, durationTicks));
        }
    }

    /**
     * Takes alive, non-allied living entities in the box ahead and returns the one lying most
     * nearly along the heading, or null.
     */
    private static @Nullable LivingEntity findChargeImpactTarget(LivingEntity user, Vec3 direction) {
        Vec3 forward = direction;

        var box = user.getBoundingBox()
                .inflate(CHARGE_TARGET_DETECT_RADIUS)
                .expandTowards(forward.x * CHARGE_TARGET_DETECT_REACH, 0.0D, forward.z * CHARGE_TARGET_DETECT_REACH);

        List<LivingEntity> candidates = user.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                entity -> entity != user
                        && entity.isAlive()
                        && !user.isAlliedTo(entity)
                        && !Tf2Teams.areAllies(user, entity)
        );

        LivingEntity best = null;
        // Starting threshold: a candidate needs a cosine above 0.35, within about 69.5 degrees of
        // the heading.
        double bestDot = 0.35D;
        Vec3 userPos = user.position();

        for (LivingEntity candidate : candidates) {
            double dy = Math.abs(candidate.getY() - user.getY());
            if (dy > CHARGE_Y_DIFF_LIMIT) continue;

            Vec3 toTarget = candidate.position().subtract(userPos);
            Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
            // A candidate at exactly the charger's horizontal position has no direction and is
            // skipped.
            if (horizontal.lengthSqr() < 1.0E-6D) continue;
            horizontal = horizontal.normalize();

            double dot = forward.dot(horizontal);
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * A player or mob attack source credits the charger with the damage; other entities fall back
     * to generic.
     */
    private static void doChargeImpact(LivingEntity user, LivingEntity target, int elapsedChargeTicks) {
        DamageSource source;
        if (user.level() instanceof ServerLevel serverLevel) {
            if (user instanceof Player player) {
                source = serverLevel.damageSources().playerAttack(player);
            } else if (user instanceof Mob mob) {
                source = serverLevel.damageSources().mobAttack(mob);
            } else {
                source = user.damageSources().generic();
            }
        } else {
            source = user.damageSources().generic();
        }

        // Clearing invulnerability before the hit lets it land right after other damage, and
        // clearing it after leaves the target open to the next hit at once.
        target.invulnerableTime = 0;
        target.hurt(source, CHARGE_IMPACT_DAMAGE);
        target.invulnerableTime = 0;

        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.TARGE_IMPACT.get(), SoundSource.NEUTRAL, 0.40F, 1.0F);

        // Early hits still deal damage but grant no window: a hit at elapsed 10 gives none, one at
        // 14 gives 20 ticks.
        if (elapsedChargeTicks >= CHARGE_MIN_FULL_IMPACT_TICKS) {
            setChargeBuffTicks(user, CHARGE_DAMAGE_BUFF_TICKS);
        }
    }

    /**
     * Flame projectiles count as fire even when their damage type lacks the fire tag.
     */
    private static boolean isCharginTargeFireDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE) || source.getDirectEntity() instanceof FlameProjectileEntity;
    }
}
