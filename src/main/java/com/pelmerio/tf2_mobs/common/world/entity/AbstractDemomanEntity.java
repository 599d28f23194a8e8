/*
 * Supplies the shared behavior of a grenade-and-sticky mercenary mob: its AI goal set, weapon and
 * ammo model, projectile aiming, spawn loadout, save data, GeckoLib animations and voice sounds,
 * leaving only the faction name color to subclasses. The primary launcher is one DemoPrimaryWeapon
 * constant stored as a synced ordinal, and the primary slot's clip size, speed, arc lift, fire
 * sound, projectile type and combat distances are all read through it. Loaded rounds live in two
 * plain fields, while reserve ammo is kept by the parent through getAmmo and setAmmo. Switching
 * the weapon, setting a clip or loading saved data clamps the clips to the current clip size. Most
 * methods are per-slot overrides that hand numbers and sounds to the inherited combat code, and
 * stickies fired from the secondary slot are tracked per owner UUID by StickyManager and discarded
 * on death or removal.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.StickyManager;
import com.pelmerio.tf2_mobs.common.ai.goals.CallMedicGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.CombatGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.DemomanChargeGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.GuardTeamBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.KazotskyDanceGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercRaidMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.PlantStickiesGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.item.EyelanderItem;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeItem;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.api.DemomanLike;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.LochNLoadBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class AbstractDemomanEntity extends MercEntity implements DemomanLike, GeoEntity {

    /**
     * Reserve caps per slot, returned by maxAmmo; the constructor also fills both reserves to
     * these values. They are separate from the clip counts below.
     */
    public static final int MAX_RESERVE_PRIMARY   = 16;
    public static final int MAX_RESERVE_SECONDARY = 24;

    /**
     * Fixed clip sizes. CLIP_PRIMARY matches the STOCK variant only; LOCH_N_LOAD reports 3, so
     * code that needs the live primary limit has to call clipSize(WeaponSlot.PRIMARY) instead of
     * this constant.
     */
    public static final int CLIP_PRIMARY   = 4;
    public static final int CLIP_SECONDARY = 8;
    /**
     * One fixed id for the attack-damage penalty lets updateHeldWeaponDamagePenalty remove the
     * previous copy before adding it again, so the penalty is never stacked.
     */
    private static final ResourceLocation HELD_WEAPON_DAMAGE_PENALTY_ID = ResourceLocation.fromNamespaceAndPath(
            "tf2_mobs",
            "demoman_held_weapon_damage_penalty"
    );
    /**
     * Holds the primary variant as an enum ordinal so clients read the same variant for models and
     * animations. Reordering the enum constants changes what a synced ordinal means; save data is
     * unaffected because it stores the string id.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractDemomanEntity.class, EntityDataSerializers.INT);

    /**
     * Rounds currently loaded. These are plain server fields, not synced data; the clamps in
     * setClipAmmo, normalizeWeaponAmmo and readAdditionalSaveData keep them between 0 and the
     * slot's clip size.
     */
    private int clipPrimary   = CLIP_PRIMARY;
    private int clipSecondary = CLIP_SECONDARY;
    /**
     * Latch behind the secondary-to-melee switch. It is set when a target comes within 3 blocks,
     * and cleared beyond 4 blocks, when the target is missing or invalid, or when a shield is
     * worn.
     */
    private boolean forceMeleeWhileSecondaryCloseTarget = false;

    /**
     * Stored so issueMoveOrderToBlock can reach the goal. It is left without an initializer
     * because registerGoals runs from the Mob constructor before this class's field initializers,
     * and an initializer would overwrite the assigned goal with null.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /* ==============================================
       Constructor / AI
       ============================================== */
    public AbstractDemomanEntity(EntityType<? extends AbstractDemomanEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        // Starts on the primary slot with both reserves full; the clip fields are already full
        // here because field initializers run before the rest of the constructor body.
        this.setActiveSlot(WeaponSlot.PRIMARY);

        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY);

        this.moveControl = new com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl(this);
        // Sets the synced variant and clamps the clips to it; with STOCK the primary clip stays at
        // 4. finalizeSpawn later replaces this with a random variant.
        this.setPrimaryWeapon(DemoPrimaryWeapon.STOCK);
    }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default must be a valid ordinal, because getPrimaryWeapon decodes this value on each
        // call.
        builder.define(DATA_PRIMARY_WEAPON, DemoPrimaryWeapon.STOCK.ordinal());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes for the type. MAX_HEALTH here evaluates to 17.5, but finalizeSpawn
        // overwrites the base value with the configured health.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 175 / 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.15D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.10D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(NeoForgeMod.SWIM_SPEED, 1.8D);
    }

    @Override
    protected void registerGoals() {
        // In the vanilla GoalSelector a lower priority number wins when running goals compete for
        // the same control flags. Floating comes first, and dancing, emergency resupply and
        // reloading share priority 1, ahead of charging, combat and medic calls.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(1, new com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal<>(this, 0.9, 20/2, 20/2, 6.0, 9.0, 4.0, 60, 120));

        this.goalSelector.addGoal(2, new DemomanChargeGoal<>(this));
        this.goalSelector.addGoal(3, new CallMedicGoal<>(this));
        // The trailing orbit arguments 20 * 5 / 4 and 20 * 2 evaluate to 25 and 40 in integer
        // arithmetic.
        this.goalSelector.addGoal(3, new CombatGoal<>(this, 20.0D, 18.0D, 10.0D, 16.0D, 14.0D, 8.0D)
                .setSpeedModifier(1.0)
                .setBackpedalPushFactor(6.0)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(0.40)
                .setMeleeAttackInterval(9)
                .setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(true, 6.0, 2.5, 6, 10, 20 *  5 / 4, 20 *  2   ));

        // The same instance is registered and kept in moveOrderGoal, so move orders reach the goal
        // the selector actually runs.
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        this.goalSelector.addGoal(4, moveOrderGoal);

        this.goalSelector.addGoal(4, new RoutineResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(4, new RallyApproachGoal<>(this, 1.0, 2.5D));
        this.goalSelector.addGoal(6, new MercRaidMoveToBlockGoal(this, 1.0, 2.5D, 20));
        this.goalSelector.addGoal(6, new MercOrderMoveGoal(this, 1.0, 6.0F, 4.5F));

        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(7, new PlantStickiesGoal<>(this));
        this.goalSelector.addGoal(7, new NavigateToEnemyBannerGoal<>(this, 1.0D, 4.0D, 40));
        this.goalSelector.addGoal(7, new GuardTeamBannerGoal<>(this, 1.0D, 24.0D, 60));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));

        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));

        this.targetSelector.addGoal(2, new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true)
                .setVerticalFactor(0.6)
                .setLockedRescanFactor(3.5)
                .setSwitchHysteresis(0.85));
    }

    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // An order that arrives before registerGoals has created the goal is dropped without
        // effect.
        if (moveOrderGoal != null) {
            moveOrderGoal.issue(pos, ttlTicks);
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // The parent finishes its spawn setup first. Then the variant is rerolled uniformly and
        // the clips are clamped to it; rolling LOCH_N_LOAD cuts a full primary clip from 4 to 3.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        this.setPrimaryWeapon(DemoPrimaryWeapon.random(this.random));
        normalizeWeaponAmmo();

        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // The configured health replaces the base value rather than scaling it.
            maxHealth.setBaseValue(com.pelmerio.tf2_mobs.common.config.ModCommonConfig.COMMON.mobs.demoman.maxHealth.get());
        }

        // The Eyelander is only rolled after the shield roll succeeds, so half of shielded spawns
        // get it and no spawn gets the sword without the shield.
        if (this.getRandom().nextDouble() < com.pelmerio.tf2_mobs.common.config.ModCommonConfig.COMMON.mobs.demoman.knightShieldChance.get()) {
            equipKnightShield();
            if (this.getRandom().nextFloat() < 0.5f) {
                equipKnightSword();
            }
        }

        // The bonuses stack on the configured values: health 17.5 becomes 21.875, and base speed
        // 0.15 becomes 0.165. A shielded spawn also starts on melee, matching decideCombatSlot,
        // which always picks melee while the shield is held.
        if (this.hasKnightShieldOffhand()) {
            if (maxHealth != null) {
                maxHealth.setBaseValue(maxHealth.getBaseValue() * 1.25);
            }
            AttributeInstance movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movementSpeed != null) {
                movementSpeed.setBaseValue(movementSpeed.getBaseValue() * 1.10);
            }
            if (this.getActiveSlot() != WeaponSlot.MELEE) {
                this.setActiveSlot(WeaponSlot.MELEE);
            }
        }

        // Raising the max-health base does not raise current health, so the mob is refilled to the
        // new maximum here.
        this.setHealth(this.getMaxHealth());

        return data;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saving the string id rather than the ordinal keeps stored entities readable if the enum
        // is reordered; unknown ids load back as STOCK.
        tag.putString("DemomanPrimaryWeapon", this.getPrimaryWeapon().id());
        tag.putInt("DemomanClipPrimary", this.clipPrimary);
        tag.putInt("DemomanClipSecondary", this.clipSecondary);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DemomanPrimaryWeapon")) {
            // The weapon is restored before the clips so that normalizeWeaponAmmo below clamps
            // against the loaded variant's clip size. A tag without a weapon entry falls back to
            // STOCK.
            this.setPrimaryWeapon(DemoPrimaryWeapon.fromId(tag.getString("DemomanPrimaryWeapon")));
        } else {
            this.setPrimaryWeapon(DemoPrimaryWeapon.STOCK);
        }
        if (tag.contains("DemomanClipPrimary")) {
            // Saved clips are first clamped to the fixed constants and then clamped again by
            // normalizeWeaponAmmo; a saved 4 on a LOCH_N_LOAD mob becomes 4, then 3. A missing
            // clip tag leaves the field at its current value.
            this.clipPrimary = Mth.clamp(tag.getInt("DemomanClipPrimary"), 0, CLIP_PRIMARY);
        }
        if (tag.contains("DemomanClipSecondary")) {
            this.clipSecondary = Mth.clamp(tag.getInt("DemomanClipSecondary"), 0, CLIP_SECONDARY);
        }
        normalizeWeaponAmmo();
    }

    /* ==============================================
       CENTRALIZED PRIMARY WEAPON VARIANTS
       ============================================== */
    public enum DemoPrimaryWeapon {
        /**
         * Each constant supplies its clip size, projectile speed, fire sound and projectile
         * factory; only LOCH_N_LOAD overrides the default arc lift and combat distances. Ids must
         * be unique, because fromId returns the first match and random picks among all constants.
         */
        STOCK("stock", "pipe") {
            @Override public int clipSize() { return CLIP_PRIMARY; }
            @Override public double projectileSpeed() { return 1.2; }
            @Override public net.minecraft.sounds.SoundEvent fireSound(boolean crit) { return crit ? com.pelmerio.tf2_mobs.common.registry.ModSounds.GRENADE_FIRE_CRIT.get() : com.pelmerio.tf2_mobs.common.registry.ModSounds.GRENADE_FIRE.get(); }

            @Override
            public net.minecraft.world.entity.projectile.Projectile createProjectile(
                    AbstractDemomanEntity demo,
                    Vec3 spawnPos,
                    Vec3 aimDir,
                    float speed,
                    float inaccuracy,
                    boolean crit
            ) {
                // The aim direction passed in has already been lifted by adjustProjectileAim, so
                // the launcher only applies speed and inaccuracy.
                return PipeBombEntity.launch(
                        demo.level(),
                        ModEntities.PIPE_BOMB.get(),
                        demo,
                        spawnPos,
                        aimDir,
                        speed,
                        inaccuracy,
                        crit
                );
            }
        },
        LOCH_N_LOAD("loch_n_load", "loch") {
            @Override public int clipSize() { return 3; }
            @Override public double projectileSpeed() { return 1.5; }
            // A flatter arc than the defaults of 0.0205 per block and 0.5 max: at 20 blocks
            // LOCH_N_LOAD adds 0.25 to the aim's y, while STOCK adds 0.41.
            @Override public double liftPerBlock() { return 0.0125; }
            @Override public double liftMax() { return 0.32; }
            @Override public net.minecraft.sounds.SoundEvent fireSound(boolean crit) { return crit ? com.pelmerio.tf2_mobs.common.registry.ModSounds.LOCH_SHOOT_CRIT.get() : com.pelmerio.tf2_mobs.common.registry.ModSounds.LOCH_SHOOT.get(); }

            @Override
            public net.minecraft.world.entity.projectile.Projectile createProjectile(
                    AbstractDemomanEntity demo,
                    Vec3 spawnPos,
                    Vec3 aimDir,
                    float speed,
                    float inaccuracy,
                    boolean crit
            ) {
                return LochNLoadBombEntity.lochNLoadBombLaunch(
                        demo.level(),
                        ModEntities.LOCH_BOMB.get(),
                        demo,
                        spawnPos,
                        aimDir,
                        speed,
                        inaccuracy,
                        crit
                );
            }

            @Override
            public MercCombatDistances modifyCombatDistances(MercCombatDistances base) {
                // Unset (null) distances stay null, and backpedalFrom is kept as is. For example
                // startFire 16 becomes 20 and approachUntil 18 becomes 22.
                Double sf = base.startFire();
                Double ap = base.approachUntil();
                if (sf != null) sf = sf * 1.25;
                if (ap != null) ap = ap * 1.2222222222222223;
                return new MercCombatDistances(sf, ap, base.backpedalFrom());
            }
        };

        /**
         * The id is what gets saved and matched by fromId; visualKey is handed to client rendering
         * through getPrimaryWeaponVisualKeyClient.
         */
        private final String id;
        private final String visualKey;

        DemoPrimaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() {
            return id;
        }

        public String visualKey() {
            return visualKey;
        }

        public abstract int clipSize();
        public abstract double projectileSpeed();
        public abstract net.minecraft.sounds.SoundEvent fireSound(boolean crit);
        public abstract net.minecraft.world.entity.projectile.Projectile createProjectile(
                AbstractDemomanEntity demo,
                Vec3 spawnPos,
                Vec3 aimDir,
                float speed,
                float inaccuracy,
                boolean crit
        );

        /**
         * The default leaves the base distances unchanged; STOCK uses it.
         */
        public MercCombatDistances modifyCombatDistances(MercCombatDistances base) {
            return base;
        }

        /**
         * Default upward aim added per block of horizontal distance and its cap, used by
         * adjustProjectileAim for the primary slot.
         */
        public double liftPerBlock() {
            return 0.0205;
        }

        public double liftMax() {
            return 0.5;
        }

        /**
         * Linear scan over all constants; a null or unknown id matches nothing and yields STOCK.
         */
        public static DemoPrimaryWeapon fromId(String id) {
            for (DemoPrimaryWeapon value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return STOCK;
        }

        /**
         * Guards against an out-of-range synced value by falling back to STOCK instead of
         * throwing.
         */
        public static DemoPrimaryWeapon fromOrdinal(int ordinal) {
            DemoPrimaryWeapon[] all = values();
            if (ordinal < 0 || ordinal >= all.length) {
                return STOCK;
            }
            return all[ordinal];
        }

        /**
         * Uniform pick: with two constants, nextInt(2) gives each variant an even chance.
         */
        public static DemoPrimaryWeapon random(RandomSource random) {
            DemoPrimaryWeapon[] all = values();
            return all[random.nextInt(all.length)];
        }
    }

    public DemoPrimaryWeapon getPrimaryWeapon() {
        // Decoded from synced data on each call, so server and client read the variant from the
        // same source.
        return DemoPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    public DemoPrimaryWeapon getPrimaryWeaponClient() {
        return this.getPrimaryWeapon();
    }

    public String getPrimaryWeaponVisualKeyClient() {
        return this.getPrimaryWeaponClient().visualKey();
    }

    public void setPrimaryWeapon(DemoPrimaryWeapon weapon) {
        // A null weapon is stored as STOCK. The clamp runs after the synced value changes so that
        // it uses the new variant's clip size.
        DemoPrimaryWeapon safe = weapon == null ? DemoPrimaryWeapon.STOCK : weapon;
        this.entityData.set(DATA_PRIMARY_WEAPON, safe.ordinal());
        normalizeWeaponAmmo();
    }

    private void normalizeWeaponAmmo() {
        // The clamp only lowers: switching from LOCH_N_LOAD (3) back to STOCK leaves a clip of 3
        // and does not refill it to 4.
        this.clipPrimary = Mth.clamp(this.clipPrimary, 0, this.clipSize(WeaponSlot.PRIMARY));
        this.clipSecondary = Mth.clamp(this.clipSecondary, 0, this.clipSize(WeaponSlot.SECONDARY));
    }

    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        // Only the primary slot's distances depend on the variant; the secondary and melee
        // distances pass through unchanged.
        if (slot == WeaponSlot.PRIMARY) {
            return this.getPrimaryWeapon().modifyCombatDistances(distances);
        }
        return distances;
    }

    @Override
    public WeaponSlot decideCombatSlot() {
        // A shield always forces melee. With no valid target the first slot that has clip or
        // reserve ammo wins, primary before secondary, and melee comes last. With a target, melee
        // is forced by the close-range latch before the same ammo fallback applies.
        if (this.hasKnightShieldOffhand()) {
            this.forceMeleeWhileSecondaryCloseTarget = false;
            return WeaponSlot.MELEE;
        }
        LivingEntity target = this.getTarget();
        if (target == null || !isValidCombatTarget(target)) {
            this.forceMeleeWhileSecondaryCloseTarget = false;
            if (this.hasPrimaryAnyAmmo()) return WeaponSlot.PRIMARY;
            if (this.hasSecondaryAnyAmmo()) return WeaponSlot.SECONDARY;
            return WeaponSlot.MELEE;
        }
        // Range is only re-checked while holding the secondary or while the latch is already set.
        // On the primary with the latch off, a close target does not force melee; if the first
        // check clears the latch, the second is skipped by short-circuit.
        if (this.getActiveSlot() == WeaponSlot.SECONDARY && shouldForceMeleeFromSecondary(target)) {
            return WeaponSlot.MELEE;
        }
        if (this.forceMeleeWhileSecondaryCloseTarget && shouldForceMeleeFromSecondary(target)) {
            return WeaponSlot.MELEE;
        }
        if (this.hasPrimaryAnyAmmo()) return WeaponSlot.PRIMARY;
        if (this.hasSecondaryAnyAmmo()) return WeaponSlot.SECONDARY;
        return WeaponSlot.MELEE;
    }

    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        // Every slot, melee included, reports orbiting as enabled.
        return true;
    }

    /**
     * Hysteresis with a 1-block band: at 2.9 blocks the latch sets, at 4.1 it clears, and at 3.5
     * it keeps whatever state it had. Each call can change the latch, so both callers affect later
     * decisions.
     */
    private boolean shouldForceMeleeFromSecondary(@Nullable LivingEntity target) {
        if (this.hasKnightShieldOffhand()) {
            this.forceMeleeWhileSecondaryCloseTarget = false;
            return true;
        }
        if (target == null || !isValidCombatTarget(target)) {
            this.forceMeleeWhileSecondaryCloseTarget = false;
            return false;
        }

        // distanceTo measures the full 3D distance between the two entities' positions, so height
        // differences count.
        double dist = this.distanceTo(target);
        if (this.forceMeleeWhileSecondaryCloseTarget) {
            if (dist > 4.0D) this.forceMeleeWhileSecondaryCloseTarget = false;
        } else {
            if (dist <= 3.0D) this.forceMeleeWhileSecondaryCloseTarget = true;
        }
        return this.forceMeleeWhileSecondaryCloseTarget;
    }

    @Override
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        // Only a secondary reload can be interrupted, and it uses the same latch, so a target
        // closing to 3 blocks mid-reload returns true.
        if (slot != WeaponSlot.SECONDARY) {
            return false;
        }
        return shouldForceMeleeFromSecondary(target);
    }

    @Override
    public double meleeReachBonusAgainst(LivingEntity target) {
        // Any SwordItem in the main hand gets the bonus; any other item gets none.
        if (this.getMainHandItem().getItem() instanceof net.minecraft.world.item.SwordItem) {
            return 0.15; // extra reach for demo greatsword
        }
        return 0.0;
    }

    private boolean hasPrimaryAnyAmmo() {
        // Either loaded rounds or reserve counts, so a slot with an empty clip but reserve left is
        // still chosen and can be reloaded.
        return this.getClipAmmo(WeaponSlot.PRIMARY) > 0 || this.getReserveAmmo(WeaponSlot.PRIMARY) > 0;
    }

    private boolean hasSecondaryAnyAmmo() {
        return this.getClipAmmo(WeaponSlot.SECONDARY) > 0 || this.getReserveAmmo(WeaponSlot.SECONDARY) > 0;
    }

    /* ==============================================
       MERC ENTITY CONTRACT IMPLEMENTATION
       ============================================== */
    @Override
    public int maxAmmo(WeaponSlot slot) {
        // Melee has no reserve, so its cap is 0.
        return switch (slot) {
            case PRIMARY   -> MAX_RESERVE_PRIMARY;
            case SECONDARY -> MAX_RESERVE_SECONDARY;
            case MELEE     -> 0;
        };
    }

    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        // Melee always succeeds without spending. Ranged slots spend only from the clip and never
        // touch the reserve; if the clip is short, nothing changes: a clip of 1 asked for 2
        // returns false and stays at 1.
        if (slot == WeaponSlot.MELEE) return true;

        if (slot == WeaponSlot.PRIMARY) {
            if (this.clipPrimary >= amount) {
                this.clipPrimary = Math.max(0, this.clipPrimary - amount);
                return true;
            }
            return false;
        } else {
            if (this.clipSecondary >= amount) {
                this.clipSecondary = Math.max(0, this.clipSecondary - amount);
                return true;
            }
            return false;
        }
    }

    @Override
    public ReloadMode reloadMode(WeaponSlot slot) {
        return switch (slot) {
            // Both ranged slots load one round per cycle; melee never reloads.
            case PRIMARY, SECONDARY -> ReloadMode.PER_SHELL;
            case MELEE              -> ReloadMode.NONE;
        };
    }

    @Override
    public int clipSize(WeaponSlot slot) {
        return switch (slot) {
            // The primary size follows the live variant, 4 for STOCK or 3 for LOCH_N_LOAD.
            case PRIMARY   -> this.getPrimaryWeapon().clipSize();
            case SECONDARY -> CLIP_SECONDARY;
            case MELEE     -> 0;
        };
    }

    @Override
    public int getClipAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> this.clipPrimary;
            case SECONDARY -> this.clipSecondary;
            case MELEE     -> 0;
        };
    }

    @Override
    public void setClipAmmo(WeaponSlot slot, int value) {
        // Clamps to the slot's clip size; a melee write clamps to 0 and no branch stores it, so it
        // is ignored.
        int v = Mth.clamp(value, 0, this.clipSize(slot));
        if (slot == WeaponSlot.PRIMARY) {
            this.clipPrimary = v;
        } else if (slot == WeaponSlot.SECONDARY) {
            this.clipSecondary = v;
        }
    }

    @Override
    public int getReserveAmmo(WeaponSlot slot) {
        return switch (slot) {
            // Reserve ammo is kept by the parent's getAmmo store, not by this class.
            case PRIMARY   -> this.getAmmo(WeaponSlot.PRIMARY);
            case SECONDARY -> this.getAmmo(WeaponSlot.SECONDARY);
            case MELEE     -> 0;
        };
    }

    @Override
    public void setReserveAmmo(WeaponSlot slot, int value) {
        // Passes the value straight through; this method does no clamping against maxAmmo.
        this.setAmmo(slot, value);
    }

    @Override
    public int reloadStartTicks(WeaponSlot slot) {
        // Reload timing: 3 ticks to start, 6 per round, 8 to finish, the same for both ranged
        // slots.
        return 3;
    }

    @Override
    public int reloadPerShellTicks(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY, SECONDARY -> 6;
            case MELEE              -> 0;
        };
    }

    @Override
    public int reloadCycleTicks(WeaponSlot slot) {
        // 18 ticks (0.9s), the same for every slot
        return 18;
    }

    @Override
    public int reloadEndTicks(WeaponSlot slot) {
        return 8;
    }

    @Override
    public boolean allowReloadWhileMoving(WeaponSlot slot) {
        return true;
    }

    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY, SECONDARY -> 14;
            case MELEE              -> 1000;
        };
    }

    @Override
    public boolean critsEnabled(WeaponSlot slot) {
        // Holding the Eyelander turns crits off for every slot, ranged ones included; otherwise
        // the config flag decides.
        if (this.getMainHandItem().getItem() instanceof EyelanderItem) {
            return false;
        }
        return com.pelmerio.tf2_mobs.common.config.ModCommonConfig.COMMON.general.allowRandomCrits.get();
    }
    @Override
    public CritMode critMode(WeaponSlot slot) {
        return CritMode.PER_HIT;
    }

    @Override
    public double critBaseChance(WeaponSlot slot) {
        // Ranged slots range from 0.02 to 0.12, while melee is fixed at 0.15 at both ends.
        return switch (slot) {
            case MELEE -> 0.15;
            default    -> 0.02;
        };
    }

    @Override
    public double critMaxChance(WeaponSlot slot) {
        return switch (slot) {
            case MELEE -> 0.15;
            default    -> 0.12;
        };
    }

    @Override
    public int critWindowDurationTicks(WeaponSlot slot) {
        return 40;
    }

    @Override
    public int critWindowCooldownTicks(WeaponSlot slot) {
        return 100;
    }

    @Override
    public FireType fireType(WeaponSlot slot) {
        return FireType.PROJECTILE;
    }

    @Override
    public int projectilesPerShot(WeaponSlot slot) {
        return 1;
    }

    @Override
    public double projectileSpeed(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> this.getPrimaryWeapon().projectileSpeed();
            // Stickies launch at 0.7, slower than either primary variant (1.2 or 1.5).
            case SECONDARY -> 0.7;
            case MELEE     -> 0.0;
        };
    }

    @Override
    public double projectileInaccuracyDeg(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> 0.7;
            case SECONDARY -> 0.4;
            case MELEE     -> 0.0;
        };
    }

    @Override
    public boolean usesPredictiveShot(WeaponSlot slot) {
        // Melee never uses predictive shots, so its chance of 1.0 below has no effect on aim.
        return slot != WeaponSlot.MELEE;
    }

    @Override
    public float predictiveShotChance(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? 1.0f : 0.50f;
    }

    @Override
    public double predictiveShotLeadFactor(WeaponSlot slot) {
        return 1.0;
    }

    @Override
    public double predictiveShotAimSpeed(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 1.195;
        return 1.0;
    }

    @Override
    public @Nullable net.minecraft.world.entity.projectile.Projectile createProjectile(
            WeaponSlot slot,
            Vec3 spawnPos,
            Vec3 initialVelocity,
            boolean isCrit
    ) {
        // A near-zero velocity falls back to +Z, and the speed is floored at 0.001 so launchers
        // never get zero. The speed comes from the velocity's length; adjustProjectileAim only
        // changes the direction.
        Vec3 baseDir = initialVelocity.lengthSqr() > 1.0E-8 ? initialVelocity.normalize() : new Vec3(0, 0, 1);
        float speed = (float) Math.max(1.0E-3, initialVelocity.length());
        float inaccuracy = (float) projectileInaccuracyDeg(slot);
        Vec3 aimDir = adjustProjectileAim(slot, spawnPos, baseDir);

        if (slot == WeaponSlot.PRIMARY) {
            // The primary goes to the variant's factory and the secondary always fires a sticky;
            // melee produces no projectile.
            return this.getPrimaryWeapon().createProjectile(this, spawnPos, aimDir, speed, inaccuracy, isCrit);
        } else if (slot == WeaponSlot.SECONDARY) {
            return StickyBombEntity.launch(this.level(), ModEntities.STICKY_BOMB.get(), this, spawnPos, aimDir, speed, inaccuracy, isCrit);
        }
        return null;
    }

    private Vec3 adjustProjectileAim(WeaponSlot slot, Vec3 spawnPos, Vec3 baseDir) {
        LivingEntity target = this.getTarget();
        // Melee, a missing target or an invalid target leaves the direction as given. Otherwise
        // the horizontal heading is kept and an upward lift proportional to horizontal distance is
        // added: a STOCK shot at 20 blocks gets min(0.5, 20 × 0.0205) = 0.41.
        if (!(slot == WeaponSlot.PRIMARY || slot == WeaponSlot.SECONDARY) || target == null || !isValidCombatTarget(target)) {
            return baseDir;
        }

        double dx = target.getX() - spawnPos.x;
        double dz = target.getZ() - spawnPos.z;
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        Vec3 flatDir = new Vec3(baseDir.x, 0.0, baseDir.z);
        // If the base direction is nearly vertical, the heading falls back to the flat direction
        // toward the target, and then to +Z when the target is straight above or below.
        if (flatDir.lengthSqr() < 1.0E-8) {
            Vec3 toFlat = new Vec3(dx, 0.0, dz);
            flatDir = toFlat.lengthSqr() > 1.0E-8 ? toFlat.normalize() : new Vec3(0, 0, 1);
        } else {
            flatDir = flatDir.normalize();
        }

        double liftPerBlock;
        double liftMax;
        if (slot == WeaponSlot.PRIMARY) {
            liftPerBlock = this.getPrimaryWeapon().liftPerBlock();
            liftMax = this.getPrimaryWeapon().liftMax();
        } else {
            // Secondary arc: 0.032 per block up to 0.70, so 10 blocks gives 0.32 and 25 blocks
            // hits the cap (0.8 clamped to 0.70).
            liftPerBlock = 0.032;
            liftMax = 0.70;
        }

        double lift = Math.min(liftMax, horizDist * liftPerBlock);
        // y is clamped before normalizing, so the final vertical share is smaller: a flat heading
        // (1, 0, 0) with y 0.41 becomes about 0.38 after normalization.
        double y = Mth.clamp(baseDir.y + lift, -0.95, 0.95);
        return new Vec3(flatDir.x, y, flatDir.z).normalize();
    }

    @Override
    public void onProjectileSpawned(WeaponSlot slot, net.minecraft.world.entity.projectile.Projectile proj, boolean isCrit) {
        // Runs on the server after each sticky spawns, passing this mob's UUID and a limit of 8 to
        // StickyManager.enforceLimit.
        if (slot == WeaponSlot.SECONDARY && this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            StickyManager.get(sl).enforceLimit(this.getUUID(), 8);
        }
    }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        return 1;
    }

    @Override
    public double pelletDamage(WeaponSlot slot) {
        return switch (slot) {
            // Damage per projectile: 11 for either primary variant and 10 for stickies.
            case PRIMARY   -> 11.0;
            case SECONDARY -> 10.0;
            case MELEE     -> 0.0;
        };
    }

    @Override
    public double spreadDeg(WeaponSlot slot) {
        return 0.0;
    }

    @Override
    public double maxRange(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> 34.0;
            case SECONDARY -> 32.0;
            case MELEE     -> 3.0;
        };
    }

    @Override
    public double recoilScale(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> 2.0;
            case SECONDARY -> 1.8;
            case MELEE     -> 7.0;
        };
    }

    @Override
    public double recoilVerticalScale(WeaponSlot slot) {
        return 1.4;
    }

    @Override
    public DamageKind damageKind(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? DamageKind.MELEE : DamageKind.BLAST;
    }

    @Override
    public double falloffCloseDist(WeaponSlot slot) {
        // The three falloff bands sit at 8, 18 and 28 blocks, but every multiplier below is 1.0,
        // so each band uses the same factor.
        return 8.0;
    }

    @Override
    public double falloffMidDist(WeaponSlot slot) {
        return 18.0;
    }

    @Override
    public double falloffFarDist(WeaponSlot slot) {
        return 28.0;
    }

    @Override
    public double falloffCloseMult(WeaponSlot slot) {
        return 1.0;
    }

    @Override
    public double falloffMidMult(WeaponSlot slot) {
        return 1.0;
    }

    @Override
    public double falloffFarMult(WeaponSlot slot) {
        return 1.0;
    }

    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        // Muzzle positions in the mob's local frame, one per ranged slot; melee uses the origin.
        if (slot == WeaponSlot.PRIMARY) return new Vec3(-0.22, 0.42, 0.46);
        if (slot == WeaponSlot.SECONDARY) return new Vec3(-0.28, 0.40, 0.40);
        return Vec3.ZERO;
    }

    /* ==============================================
       ANIMATION & SOUNDS
       ============================================== */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // Base / generic torso+arms
    private static final RawAnimation P_IDLE            = RawAnimation.begin().thenLoop("demo.pipe.idle");
    /**
     * Each slot has looping idle, run and reload clips. The prefixes match the slot switch in the
     * main controller: P for primary, S for secondary, M for melee, K for the knight set.
     */
    private static final RawAnimation S_IDLE            = RawAnimation.begin().thenLoop("demo.sticky.idle");
    private static final RawAnimation M_IDLE            = RawAnimation.begin().thenLoop("demo.bottle.idle");

    private static final RawAnimation P_RUN             = RawAnimation.begin().thenLoop("demo.pipe.running");
    private static final RawAnimation S_RUN             = RawAnimation.begin().thenLoop("demo.sticky.running");
    private static final RawAnimation M_RUN             = RawAnimation.begin().thenLoop("demo.bottle.running");

    private static final RawAnimation P_RELOAD          = RawAnimation.begin().thenLoop("demo.pipe.reloading");
    private static final RawAnimation P_RELOAD_RUN      = RawAnimation.begin().thenLoop("demo.pipe.reloading.running");
    private static final RawAnimation S_RELOAD          = RawAnimation.begin().thenLoop("demo.sticky.reloading");
    private static final RawAnimation S_RELOAD_RUN      = RawAnimation.begin().thenLoop("demo.sticky.reloading.running");

    // Melee swing (single-cycle; resets each attack via swinging flag)
    private static final RawAnimation M_SWING           = RawAnimation.begin().then("demo.bottle.swing", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation K_IDLE            = RawAnimation.begin().thenLoop("demo.knight.idle");
    private static final RawAnimation K_RUN             = RawAnimation.begin().thenLoop("demo.knight.running");
    /**
     * Unlike M_SWING, which plays once, the knight swing holds on its last frame.
     */
    private static final RawAnimation K_SWING           = RawAnimation.begin().then("demo.knight.swing", Animation.LoopType.HOLD_ON_LAST_FRAME);

    // Legs (separate controller)
    private static final RawAnimation LEGS_IDLE         = RawAnimation.begin().thenLoop("demo.idle.legs");
    private static final RawAnimation LEGS_RUN          = RawAnimation.begin().thenLoop("demo.legs.running");
    private static final RawAnimation K_LEGS_IDLE       = RawAnimation.begin().thenLoop("demo.knight.idle.legs");
    private static final RawAnimation DANCE             = RawAnimation.begin().thenLoop("demo.kazotsky_kick");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Priority inside the main controller: the dance beats everything, then the knight set,
        // then the reload clips, then the slot's normal clips. The 2 is GeckoLib's transition
        // length between clips.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();
            AnimationController<AbstractDemomanEntity> ctrl = state.getController();
            boolean knight = this.hasKnightMainHandWeapon();

            // Kazotsky dance (full body)
            if (this.isKazotskyDancing()) {
                ctrl.setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }

            // Knight override: full body
            if (knight) {
                // Speed 0.2 is set only on the call that switches to K_SWING; later calls while it
                // plays reset it to 1.0. If swinging is still true after the clip ends, the next
                // call sees a locomotion clip as current and starts the swing again.
                if (this.swinging) {
                    if (!K_SWING.equals(ctrl.getCurrentRawAnimation())) {
                        ctrl.setAnimationSpeed(0.2f);
                        return state.setAndContinue(K_SWING);
                    } else {
                        if (ctrl.hasAnimationFinished()) {
                            ctrl.setAnimationSpeed(1.0f);
                            return state.setAndContinue(moving ? K_RUN : K_IDLE);
                        } else {
                            ctrl.setAnimationSpeed(1.0f);
                            return PlayState.CONTINUE;
                        }
                    }
                } else { // locomotion only in knight mode
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? K_RUN : K_IDLE);
                }
            }

            // Reload has priority (non-melee slots)
            if (this.isReloading()) {
                // Only ranged slots have reload clips; a melee reload state falls through to the
                // normal slot choice below.
                switch (slot) {
                    case PRIMARY -> {
                        ctrl.setAnimationSpeed(0.9f);
                        return state.setAndContinue(moving ? P_RELOAD_RUN : P_RELOAD);
                    }
                    case SECONDARY -> {
                        ctrl.setAnimationSpeed(1f);
                        return state.setAndContinue(moving ? S_RELOAD_RUN : S_RELOAD);
                    }
                    default -> { /* fallthrough to normal selection */ }
                }
            }

            // Melee (stock bottle) triggers one-shot swing; knight handled above
            switch (slot) {
                case PRIMARY -> {
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? P_RUN : P_IDLE);
                }
                case SECONDARY -> {
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? S_RUN : S_IDLE);
                }
                case MELEE -> {
                    // Same start, continue and finish pattern as the knight swing, but at normal
                    // speed throughout.
                    if (this.swinging) {
                        if (!M_SWING.equals(ctrl.getCurrentRawAnimation())) {
                            ctrl.setAnimationSpeed(1.0f);
                            return state.setAndContinue(M_SWING);
                        } else {
                            if (ctrl.hasAnimationFinished()) {
                                ctrl.setAnimationSpeed(1.0f);
                                return state.setAndContinue(moving ? M_RUN : M_IDLE);
                            } else {
                                ctrl.setAnimationSpeed(1.0f);
                                return PlayState.CONTINUE;
                            }
                        }
                    } else {
                        ctrl.setAnimationSpeed(1.0f);
                        return state.setAndContinue(moving ? M_RUN : M_IDLE);
                    }
                }
                default -> {
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(P_IDLE);
                }
            }
        }));

        controllers.add(new AnimationController<>(this, "legs", 2, state -> {
            // Stopping the legs during the dance leaves the full-body DANCE from the main
            // controller with nothing layered over it.
            if (this.isKazotskyDancing()) {
                return PlayState.STOP;
            }
            boolean moving = this.isMovingEvenSlow();
            boolean knight = this.hasKnightMainHandWeapon();
            if (moving) {
                // Stride speed follows ground speed, so slow drifting does not play at full
                // cadence.
                state.getController().setAnimationSpeed(animSpeedMulFromVelocity());
                return state.setAndContinue(LEGS_RUN);
            }
            state.getController().setAnimationSpeed(1.0f);
            return state.setAndContinue(knight ? K_LEGS_IDLE : LEGS_IDLE);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    /**
     * The threshold is a squared speed: horizontal motion above 0.005 blocks per tick counts as
     * moving. Vertical motion is ignored, so falling alone does not trigger running clips.
     */
    private boolean isMovingEvenSlow() {
        Vec3 v = this.getDeltaMovement();
        return v.x * v.x + v.z * v.z > 2.5e-5;
    }

    private float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        // Ground speed is scaled by 80 and clamped: 0.01 gives 0.8, 0.002 rises to the 0.35 floor,
        // and 0.1 falls to the 1.6 cap.
        return Mth.clamp((float) (horiz * 80.0), 0.35f, 1.60f);
    }

    @Override @Nullable public SoundEvent reloadStartSound(WeaponSlot slot) {
        return null;
    }

    @Override @Nullable public SoundEvent reloadInsertSound(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY   -> com.pelmerio.tf2_mobs.common.registry.ModSounds.GRENADE_RELOAD.get();
            case SECONDARY -> com.pelmerio.tf2_mobs.common.registry.ModSounds.STICKY_RELOAD.get();
            case MELEE     -> null;
        };
    }

    @Override @Nullable public SoundEvent reloadEndSound(WeaponSlot slot) {
        return null;
    }

    @Override public float reloadSoundVolume(WeaponSlot slot) {
        // Primary reload sounds play at 0.6 volume and all other slots at 0.3.
        return slot == WeaponSlot.PRIMARY ? 0.6f : 0.3f;
    }

    @Override public float reloadSoundPitch(WeaponSlot slot) {
        return 1.0f;
    }

    @Override protected SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        if (slot == WeaponSlot.PRIMARY) {
            return this.getPrimaryWeapon().fireSound(crit);
        }
        if (slot == WeaponSlot.SECONDARY) {
            return com.pelmerio.tf2_mobs.common.registry.ModSounds.STICKY_FIRE.get();
        }
        return null;
    }
    @Override protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2f;
    }

    @Override protected SoundEvent meleeAttackSound() {
        // No bottle hit sound is returned while any SwordItem is in the main hand.
        return this.hasKnightMainHandWeapon() ? null : com.pelmerio.tf2_mobs.common.registry.ModSounds.BOTTLE_HIT.get();
    }

    @Override protected float getSoundVolume() {
        return 0.5f;
    }

    public float getVoicePitch() {
        return 1.0F;
    }

    @Override public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL; // voice
    }

    @Override protected SoundEvent getAmbientSound() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_BATTLECRY.get();
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_HURT.get();
    }

    @Override protected SoundEvent getDeathSound() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // A 1200 to 2199 tick wait between ambient sound attempts.
        return 1200 + this.getRandom().nextInt(1000);
    }

    @Override
    public void playAmbientSound() {
        // Only 30% of attempts reach the parent, so the battle cry is rarer than the interval
        // alone suggests.
        if (this.getRandom().nextFloat() >= 0.30f) {
            return;
        }
        super.playAmbientSound();
    }
    @Override protected SoundEvent kazotskyDanceVoiceSound() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_DANCE.get();
    }
    @Override protected SoundEvent medicCallSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_MEDIC.get();
    }
    @Override protected SoundEvent meleedareSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_MELEEDARE.get();
    }
    @Override protected SoundEvent helpSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_HELPME.get();
    }
    @Override protected SoundEvent negativeSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_NEGATIVE.get();
    }
    @Override protected SoundEvent celebrateSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_CELEBRATE.get();
    }
    @Override protected SoundEvent incomingSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_INCOMING.get();
    }
    @Override protected SoundEvent incomingSpySoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_SPY.get();
    }
    @Override protected SoundEvent incomingSentrySoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_SENTRY.get();
    }
    @Override @Nullable protected SoundEvent reviveSoundEvent() {
        return com.pelmerio.tf2_mobs.common.registry.ModSounds.DEMOMAN_RESURRECT.get();
    }

    /* ==============================================
       LIFECYCLE & CLEANUP
       ============================================== */
    @Override
    public void tick() {
        super.tick();

        // The damage penalty is refreshed on the server each tick, so it follows main-hand changes
        // within one tick.
        if (!this.level().isClientSide) {
            updateHeldWeaponDamagePenalty();
        }
    }

    @Override
    public void die(DamageSource cause) {
        super.die(cause);
        // Clips are clamped to the fixed constants, and this mob's stickies are removed once the
        // parent's death handling has run.
        this.clipPrimary = Mth.clamp(this.clipPrimary, 0, CLIP_PRIMARY);
        this.clipSecondary = Mth.clamp(this.clipSecondary, 0, CLIP_SECONDARY);
        discardOwnedStickies();
    }

    private void discardOwnedStickies() {
        // Sticky tracking exists only on the server level; client copies return early.
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
        com.pelmerio.tf2_mobs.common.ai.StickyManager.get(serverLevel).discardAll(serverLevel, this.getUUID());
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Stickies are discarded before the parent removes the entity. A mob that dies and is then
        // removed reaches discardAll twice with the same UUID.
        discardOwnedStickies();
        super.remove(reason);
    }

    /* ==============================================
       KNIGHT LOADOUT HELPERS
       ============================================== */
    protected boolean hasKnightMainHandWeapon() {
        // Any SwordItem counts as the knight weapon; it drives the knight clips, the silent melee
        // hit and the knight leg idle.
        return this.getMainHandItem().getItem() instanceof SwordItem;
    }

    public boolean hasKnightShieldOffhand() {
        // The targe in the offhand is what forces melee in decideCombatSlot and grants the spawn
        // bonuses.
        return this.getOffhandItem().getItem() instanceof CharginTargeItem;
    }

    public boolean isKnightLoadoutActive() {
        return hasKnightMainHandWeapon() || hasKnightShieldOffhand();
    }

    protected boolean hasMainHandMeleeWeapon() {
        // Any non-empty main-hand item counts here, not only swords, so the damage penalty applies
        // to any held item.
        return !this.getMainHandItem().isEmpty();
    }

    protected void updateHeldWeaponDamagePenalty() {
        if (this.level().isClientSide) return;

        AttributeInstance attribute = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute == null) return;

        // Remove-then-add keeps exactly one copy, since the attribute instance rejects adding a
        // transient modifier whose id is already applied. With base damage 8 the penalty leaves
        // 3.5 before any other modifiers; an empty hand clears it on the next tick.
        attribute.removeModifier(HELD_WEAPON_DAMAGE_PENALTY_ID);
        if (this.hasMainHandMeleeWeapon()) {
            attribute.addTransientModifier(new AttributeModifier(
                    HELD_WEAPON_DAMAGE_PENALTY_ID,
                    -4.5D,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    protected void equipKnightShield() {
        ItemStack shield = new ItemStack(ModItems.CHARGIN_TARGE.get());
        this.setItemSlot(EquipmentSlot.OFFHAND, shield);
        // The targe drops with an 8.5% chance on death; the sword below uses the same rate.
        this.setDropChance(EquipmentSlot.OFFHAND, 0.085f);
    }

    protected void equipKnightSword() {
        ItemStack sword = new ItemStack(ModItems.EYELANDER.get());
        this.setItemSlot(EquipmentSlot.MAINHAND, sword);
        this.setDropChance(EquipmentSlot.MAINHAND, 0.085f);
    }

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        // The parent's hitbox is kept and only the eye height is set to 1.62.
        return super.getDefaultDimensions(pose).withEyeHeight(1.62f);
    }

    /* ==============================================
       NAME COLOR
       ============================================== */
    protected abstract ChatFormatting getFactionColor();

    @Override
    public Component getName() {
        // Custom names take precedence over the type name. The copy is styled so the stored name
        // component keeps its own formatting.
        Component base = hasCustomName() ? getCustomName() : super.getTypeName();
        return base.copy().withStyle(getFactionColor());
    }
}
