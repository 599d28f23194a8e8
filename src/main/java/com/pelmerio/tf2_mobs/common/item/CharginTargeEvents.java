/*
 * Runs a timed shield charge for players and mobs on the server, keeping all of its state in each
 * entity's persistent data compound. startCharge records an active flag, a tick budget, an elapsed
 * counter and a flat heading, and adds speed and step-height modifiers. onLivingTick then drives
 * tickActiveCharge once per server tick until the charge ends, and every way of ending goes
 * through stopCharge: the budget runs out, a target is struck, the charger dies or its heading is
 * lost, or a non-demoman hits a wall. A strike made late enough in the charge opens a short window
 * in which onLivingHurt triples the charger's own hits. A separate hurt handler reduces the damage
 * taken by anyone holding the targe, and the AI checks decide when a mob is close enough to start
 * a charge.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharginTargeEvents {
    /**
     * Keys in the persistent compound; TAG_BUFF_TICKS lasts beyond the charge because
     * clearChargeState never resets it.
     */
    private static final String TAG_ACTIVE = "Tf2ChargeActive";
    private static final String TAG_TICKS_LEFT = "Tf2ChargeTicksLeft";
    private static final String TAG_TICKS_ELAPSED = "Tf2ChargeTicksElapsed";
    private static final String TAG_DIR_X = "Tf2ChargeDirX";
    private static final String TAG_DIR_Z = "Tf2ChargeDirZ";
    private static final String TAG_BUFF_TICKS = "Tf2ChargeCritBuffTicks";

    /**
     * Fixed UUIDs let stopCharge find and remove exactly the modifiers that startCharge added.
     */
    private static final UUID CHARGE_SPEED_UUID = UUID.fromString("6c6df8e6-8580-4e53-9010-bf6a3502d971");
    private static final UUID CHARGE_STEP_UUID = UUID.fromString("e1f0c7c1-8a63-4a72-b7bb-6f84436cc4f6");

    private static final double CHARGE_STEP_BONUS = 1.0D;
    /**
     * Horizontal speed written straight into the velocity on each charge tick, separate from the
     * attribute multiplier.
     */
    private static final double CHARGE_MOVE_SPEED = 1.14D;
    /**
     * Weight of the current look in the per-tick heading blend; the stored heading keeps a weight
     * of 0.85.
     */
    private static final double CHARGE_STEER_FACTOR = 0.15D;
    /**
     * An impact at elapsed tick 14 or later, that is from the fifteenth charge tick on, grants the
     * 20-tick damage buff.
     */
    private static final int CHARGE_MIN_FULL_IMPACT_TICKS = 14;
    private static final int CHARGE_DAMAGE_BUFF_TICKS = 20;
    private static final float CHARGE_IMPACT_DAMAGE = 4.0F;
    private static final double CHARGE_TARGET_DETECT_RADIUS = 1.5D;
    private static final double CHARGE_TARGET_DETECT_REACH = 1.5D;
    /**
     * Largest vertical gap, in blocks, between charger and target, used both when starting a
     * charge and when finding a hit.
     */
    private static final double CHARGE_Y_DIFF_LIMIT = 3.5D;

    /**
     * Charge state lives in the entity's own persistent compound, so it belongs to the entity and
     * not to the held stack.
     */
    private static CompoundTag chargeData(LivingEntity living) {
        return living.getPersistentData();
    }

    public static boolean isCharging(LivingEntity living) {
        return chargeData(living).m_128471_(TAG_ACTIVE);
    }

    /**
     * Clamped so that a negative stored value reads as no buff.
     */
    public static int getChargeBuffTicks(LivingEntity living) {
        return Math.max(0, chargeData(living).m_128451_(TAG_BUFF_TICKS));
    }

    private static void setChargeBuffTicks(LivingEntity living, int ticks) {
        chargeData(living).m_128405_(TAG_BUFF_TICKS, Math.max(0, ticks));
    }

    /**
     * Resets the movement state but leaves the damage buff running, so a buff granted by the final
     * impact still holds after stopCharge.
     */
    private static void clearChargeState(LivingEntity living) {
        CompoundTag tag = chargeData(living);
        tag.m_128379_(TAG_ACTIVE, false);
        tag.m_128405_(TAG_TICKS_LEFT, 0);
        tag.m_128405_(TAG_TICKS_ELAPSED, 0);
        tag.m_128347_(TAG_DIR_X, 0.0D);
        tag.m_128347_(TAG_DIR_Z, 0.0D);
    }

    /**
     * Server-side entry point. Each guard returns false before any state is touched, so the item's
     * use handler spends cooldown and durability only when this returns true.
     */
    public static boolean startCharge(LivingEntity living, ItemStack stack) {
        if (living == null || !living.m_6084_()) {
            return false;
        }
        if (!(stack.m_41720_() instanceof CharginTargeItem)) {
            return false;
        }
        if (living.m_9236_().f_46443_) {
            return false;
        }
        if (isCharging(living)) {
            return false;
        }
        if (CharginTargeItem.isOnCooldown(stack, living.m_9236_())) {
            return false;
        }
        if (!living.m_20096_()) {
            return false;
        }

        // The heading is the look vector with its vertical part dropped, then normalised, so a
        // charge never climbs or dives. Looking almost straight up or down leaves next to no
        // horizontal part, and the start is refused.
        Vec3 look = living.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (dir.m_82556_() < 1.0E-6D) {
            return false;
        }
        dir = dir.m_82541_();

        CompoundTag tag = chargeData(living);
        tag.m_128379_(TAG_ACTIVE, true);
        tag.m_128405_(TAG_TICKS_LEFT, CharginTargeItem.CHARGE_DURATION_TICKS);
        tag.m_128405_(TAG_TICKS_ELAPSED, 0);
        tag.m_128347_(TAG_DIR_X, dir.f_82479_);
        tag.m_128347_(TAG_DIR_Z, dir.f_82481_);

        // MULTIPLY_TOTAL scales the final speed by 1 + 0.75, e.g. 0.1 becomes 0.175. Removing the
        // UUID first keeps at most one copy of the modifier in place.
        AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(CHARGE_SPEED_UUID);
            speed.m_22118_(new AttributeModifier(
                    CHARGE_SPEED_UUID,
                    "chargin_targe_charge_speed",
                    0.75D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        if (living instanceof AbstractDemomanEntity) {
            living.m_9236_().m_6263_(
                    null,
                    living.m_20185_(),
                    living.m_20186_(),
                    living.m_20189_(),
                    ModSounds.DEMOMAN_CHARGE.get(),
                    SoundSource.NEUTRAL,
                    0.6F,
                    1.0F);
        }

        applyChargeStepBonus(living);
        return true;
    }

    /**
     * Behaves the same whether or not a charge is active, since it only removes modifiers by UUID
     * and overwrites the tags.
     */
    public static void stopCharge(LivingEntity living) {
        AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(CHARGE_SPEED_UUID);
        }
        removeChargeStepBonus(living);
        clearChargeState(living);
    }

    /**
     * Adds 1.0 to Forge's step-height attribute, so the charger can run up one-block steps.
     */
    private static void applyChargeStepBonus(LivingEntity living) {
        AttributeInstance step = living.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            step.m_22120_(CHARGE_STEP_UUID);
            step.m_22118_(new AttributeModifier(
                    CHARGE_STEP_UUID,
                    "chargin_targe_charge_step",
                    CHARGE_STEP_BONUS,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeChargeStepBonus(LivingEntity living) {
        AttributeInstance step = living.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            step.m_22120_(CHARGE_STEP_UUID);
        }
    }

    // =========================================================
    // AI CHARGE CHECKS
    // =========================================================
    public static boolean canMobUseCharge(Mob mob, LivingEntity target, ItemStack stack) {
        // Repeats startCharge's own guards so the AI does not choose a charge that would be
        // refused, then adds target-specific checks.
        if (mob == null || target == null) return false;
        if (!mob.m_6084_() || !target.m_6084_()) return false;
        if (!(stack.m_41720_() instanceof CharginTargeItem)) return false;
        if (mob.m_9236_().f_46443_) return false;
        if (isCharging(mob)) return false;
        if (CharginTargeItem.isOnCooldown(stack, mob.m_9236_())) return false;
        if (!mob.m_20096_()) return false;
        if (mob.m_7307_(target)) return false;
        if (!mob.m_142582_(target)) return false;

        double dy = Math.abs(mob.m_20186_() - target.m_20186_());
        if (dy > CHARGE_Y_DIFF_LIMIT) return false;

        // The squared window from 180 to 800 is roughly 13.4 to 28.3 blocks. A target 20 blocks
        // away gives 400 and passes; one 10 blocks away gives 100 and is too close.
        double distSqr = mob.m_20280_(target);

        // Too close -> do not charge
        if (distSqr < 180.0) return false;

        // Too far -> do not charge
        if (distSqr > 800.0) return false;

        return true;
    }
    
    public static boolean canDemomanUseCharge(AbstractDemomanEntity demoman, LivingEntity target, ItemStack stack) {
        // Adds the offhand knight shield requirement on top of the general mob checks.
        if (!canMobUseCharge(demoman, target, stack)) return false;
        if (!demoman.hasKnightShieldOffhand()) return false;
        if (isCharging(demoman)) return false;

        double distSqr = demoman.m_20280_(target);
        if (distSqr < 20.0) return false;
        if (distSqr > 30.0 * 30.0) return false;

        return true;
    }

    /**
     * Turns the entity gradually toward the target's eye position instead of snapping onto it.
     */
    public static void faceChargeTargetSlow(LivingEntity living, LivingEntity target, float yawStep, float pitchStep) {
        Vec3 from = living.m_146892_();
        Vec3 to = target.m_146892_();
        Vec3 d = to.m_82546_(from);

        // Yaw follows Minecraft's convention, in which 0 faces +Z, hence the minus 90: a target
        // straight along +Z gives an angle of 90 and a yaw of 0. Pitch is negated so that a target
        // above gives a negative, upward pitch.
        float targetYaw = (float)(Mth.m_14136_(d.f_82481_, d.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        double flat = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        float targetPitch = (float)-(Mth.m_14136_(d.f_82480_, flat) * (180.0D / Math.PI));

        // Each axis moves from its current angle toward the target angle by the given step, so
        // steps of 6 per tick make a gradual turn.
        float newYaw = Mth.m_14148_(living.m_146908_(), targetYaw, yawStep);
        float newPitch = Mth.m_14148_(living.m_146909_(), targetPitch, pitchStep);

        // Body, head and several rotation fields all receive the same new angles, so none of them
        // lags behind the turn.
        living.m_146922_(newYaw);
        living.m_146926_(newPitch);

        living.m_5618_(newYaw);
        living.m_5616_(newYaw);

        living.f_19859_ = newYaw;
        living.f_20884_ = newYaw;
        living.f_20886_ = newYaw;
        living.f_19860_ = newPitch;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Client copies return at once, so charge and buff state only ever advance on the server.
        if (living.m_9236_().f_46443_) {
            return;
        }

        // The buff counts down before the charge step runs, so a buff granted by an impact on this
        // tick keeps its full 20 ticks until the next tick.
        tickChargeBuff(living);
        if (isCharging(living)) {
            tickActiveCharge(living);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity attackerEntity = source.m_7639_();
        Entity direct = source.m_7640_();

        if (!(attackerEntity instanceof LivingEntity attacker)) {
            return;
        }
        if (attacker.m_9236_().f_46443_) {
            return;
        }
        if (getChargeBuffTicks(attacker) <= 0) {
            return;
        }
        // Requiring the direct entity to be the attacker limits the bonus to hits the attacker
        // lands itself, so damage it causes through another entity, such as a projectile, is not
        // tripled.
        if (direct != attacker) {
            return;
        }

        attacker.m_9236_().m_6263_(
                null,
                event.getEntity().m_20185_(),
                event.getEntity().m_20186_(),
                event.getEntity().m_20189_(),
                ModSounds.IMPACT_BULLET_CRIT.get(),
                SoundSource.NEUTRAL,
                0.4F,
                1.0F);
        // Triples the pending amount, e.g. 6 becomes 18. The impact hit itself is never boosted,
        // because doChargeImpact sets the buff only after dealing its damage.
        event.setAmount(event.getAmount() * 3.0F);
    }

    /**
     * Removes one tick per server tick until the count reaches zero.
     */
    private static void tickChargeBuff(LivingEntity living) {
        int ticks = getChargeBuffTicks(living);
        if (ticks > 0) {
            setChargeBuffTicks(living, ticks - 1);
        }
    }

    /**
     * One step of an active charge: validate, steer, push, look for a hit, check for a wall, then
     * count down.
     */
    private static void tickActiveCharge(LivingEntity living) {
        CompoundTag tag = chargeData(living);
        int ticksLeft = tag.m_128451_(TAG_TICKS_LEFT);
        int elapsed = tag.m_128451_(TAG_TICKS_ELAPSED);

        // A budget of zero or a dead charger ends the charge before any movement.
        if (ticksLeft <= 0 || !living.m_6084_()) {
            stopCharge(living);
            return;
        }

        Vec3 storedDir = new Vec3(
                tag.m_128459_(TAG_DIR_X),
                0.0D,
                tag.m_128459_(TAG_DIR_Z));
        // A zeroed heading cannot be normalised, so the charge ends.
        if (storedDir.m_82556_() < 1.0E-6D) {
            stopCharge(living);
            return;
        }
        storedDir = storedDir.m_82541_();

            // A demoman's look is first turned toward its live target by 6 per tick, so the blend
            // below bends the charge toward that target. Other entities blend in whatever way they
            // already face, such as a player's camera.
            if (living instanceof AbstractDemomanEntity demoman) {
            demoman.m_21573_().m_26573_();
            LivingEntity target = demoman.m_5448_();
            if (target != null && target.m_6084_()) {
                faceChargeTargetSlow(demoman, target, 6.0F, 6.0F);
            }

            // Demoman keeps a soft lock on his target.
            Vec3 look = demoman.m_20154_();
            Vec3 lookFlat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (lookFlat.m_82556_() > 1.0E-6D) {
                lookFlat = lookFlat.m_82541_();
                // Blends 85% old heading with 15% look, then renormalises: an old heading of
                // (1,0,0) and a look of (0,0,1) give (0.85,0,0.15), about (0.985,0,0.174), a turn
                // of roughly 10 degrees in one tick.
                storedDir = storedDir.m_82490_(0.85D).m_82549_(lookFlat.m_82490_(CHARGE_STEER_FACTOR));
                if (storedDir.m_82556_() > 1.0E-6D) {
                    storedDir = storedDir.m_82541_();
                }
            }
        } else {
            Vec3 look = living.m_20154_();
            Vec3 lookFlat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (lookFlat.m_82556_() > 1.0E-6D) {
                lookFlat = lookFlat.m_82541_();
                storedDir = storedDir.m_82490_(0.85D).m_82549_(lookFlat.m_82490_(CHARGE_STEER_FACTOR));
                if (storedDir.m_82556_() > 1.0E-6D) {
                    storedDir = storedDir.m_82541_();
                }
            }
        }

        // A player's upward velocity is zeroed, so jumping cannot lift the charge off the ground.
        if (living instanceof Player && living.m_20184_().f_82480_ > 0.0D) {
            living.m_20334_(living.m_20184_().f_82479_, 0.0D, living.m_20184_().f_82481_);
            living.f_19864_ = true;
        }

        // Saves the steered heading so that the next tick blends from it.
        tag.m_128347_(TAG_DIR_X, storedDir.f_82479_);
        tag.m_128347_(TAG_DIR_Z, storedDir.f_82481_);

        Vec3 current = living.m_20184_();
        // Horizontal velocity is replaced outright at 1.14 per tick while the vertical part is
        // kept, so falling still applies.
        Vec3 forced = new Vec3(storedDir.f_82479_ * CHARGE_MOVE_SPEED, current.f_82480_, storedDir.f_82481_ * CHARGE_MOVE_SPEED);
        living.m_20256_(forced);
        living.f_19812_ = true;
        living.f_19864_ = true;

        // A hit ends the charge at once. elapsed is still the count from before this tick's
        // increment.
        LivingEntity hit = findChargeImpactTarget(living, storedDir);
        if (hit != null) {
            doChargeImpact(living, hit, elapsed);
            stopCharge(living);
            return;
        }

        // Demoman keeps charging when he hits a wall.
        if (!(living instanceof AbstractDemomanEntity) && living.f_19862_) {
            stopCharge(living);
            return;
        }

        // Starting from 40 ticks, the decrement reaches 0 on the 40th tick and ends the charge
        // there, so a charge lasts at most 40 ticks.
        tag.m_128405_(TAG_TICKS_LEFT, ticksLeft - 1);
        tag.m_128405_(TAG_TICKS_ELAPSED, elapsed + 1);
        if (ticksLeft - 1 <= 0) {
            stopCharge(living);
        }
    }

    @Nullable
    private static LivingEntity findChargeImpactTarget(LivingEntity charger, Vec3 dir) {
        // The search box is the hitbox grown by 1.5 on every side and then stretched a further 1.5
        // along the heading, so it reaches farther ahead than behind.
        AABB box = charger.m_20191_()
                .m_82400_(CHARGE_TARGET_DETECT_RADIUS)
                .m_82363_(dir.f_82479_ * CHARGE_TARGET_DETECT_REACH, 0.0D, dir.f_82481_ * CHARGE_TARGET_DETECT_REACH);

        List<LivingEntity> candidates = charger.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                entity -> entity != charger
                        && entity.m_6084_()
                        && !charger.m_7307_(entity)
                        && !Tf2Teams.areAllies(charger, entity));

        LivingEntity best = null;
        // The starting score of 0.35 is the minimum alignment: only candidates within about 69.5
        // degrees of the heading count, and the one most directly ahead wins. A candidate dead
        // ahead scores 1.0; one side-on at 90 degrees scores 0 and is skipped.
        double bestDot = 0.35D;
        Vec3 origin = charger.m_20182_();
        for (LivingEntity candidate : candidates) {
            if (Tf2Teams.areAllies(charger, candidate)) {
                continue;
            }
            double dy = Math.abs(candidate.m_20186_() - charger.m_20186_());
            if (dy > CHARGE_Y_DIFF_LIMIT) {
                continue;
            }
            Vec3 to = candidate.m_20182_().m_82546_(origin);
            Vec3 flat = new Vec3(to.f_82479_, 0.0D, to.f_82481_);
            // A candidate exactly above or below the charger has no horizontal direction, so it is
            // skipped.
            if (flat.m_82556_() < 1.0E-6D) {
                continue;
            }
            flat = flat.m_82541_();
            double dot = dir.m_82526_(flat);
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    private static void doChargeImpact(LivingEntity charger, LivingEntity target, int elapsedChargeTicks) {
        // The damage source is built differently for players, for mobs and for other entities,
        // with the last form also used when the level is not a server level.
        DamageSource source;
        if (charger.m_9236_() instanceof ServerLevel serverLevel) {
            if (charger instanceof Player player) {
                source = serverLevel.m_269111_().m_269075_(player);
            } else if (charger instanceof Mob mob) {
                source = serverLevel.m_269111_().m_269333_(mob);
            } else {
                source = charger.m_269291_().m_269264_();
            }
        } else {
            source = charger.m_269291_().m_269264_();
        }

        target.m_6469_(source, CHARGE_IMPACT_DAMAGE);
        charger.m_9236_().m_6263_(
                null,
                target.m_20185_(),
                target.m_20186_(),
                target.m_20189_(),
                ModSounds.TARGE_IMPACT.get(),
                SoundSource.NEUTRAL,
                0.4F,
                1.0F);

        // Short charges still deal the 4-point hit but grant no buff: a hit at elapsed 10 gives
        // none, while one at 14 gives 20 buff ticks.
        if (elapsedChargeTicks >= CHARGE_MIN_FULL_IMPACT_TICKS) {
            setChargeBuffTicks(charger, CHARGE_DAMAGE_BUFF_TICKS);
        }
    }

    // Damage resistance while the targe is equipped
    @SubscribeEvent
    public static void onCharginTargeResist(LivingHurtEvent event) {
        // Applies to any entity holding the targe in either hand, whether or not it is charging.
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) {
            return;
        }
        if (!CharginTargeItem.isEquippedBy(living)) {
            return;
        }

        DamageSource source = event.getSource();
        float amount = event.getAmount();
        // The branches are exclusive. Damage with the first tag is halved (10 becomes 5). Damage
        // that lacks the first tag but has the second drops to 70% (10 becomes 7).
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            event.setAmount(amount * 0.5F);
        } else if (source.m_269533_(DamageTypeTags.f_268415_)) {
            event.setAmount(amount * 0.7F);
        }
    }
}
