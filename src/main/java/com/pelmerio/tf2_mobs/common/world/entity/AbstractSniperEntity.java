package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.goals.CallMedicGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.CombatGoal;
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
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.ThrownJarate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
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

/**
 * Shared Sniper shell for RED and BLU.
 * <ul>
 *   <li>Primary: Sniper Rifle or Sydney Sleeper (scoped hitscan, charged while holding still,
 *   headshots crit) or the Huntsman (arrows through {@link HuntsmanArrowEntity#launch}).</li>
 *   <li>Secondary: SMG (magazine) or Jarate (thrown like the Scout's Mad Milk, on a recharge).</li>
 *   <li>Melee: Kukri.</li>
 * </ul>
 * Damage numbers are TF2's divided by 10, like the other mercs' health.
 */
public abstract class AbstractSniperEntity extends MercEntity implements GeoEntity {

    //Shared Geckolib instance for mobs
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    //Reserve and clip defaults
    public static final int MAX_RESERVE_RIFLE = 25;
    public static final int MAX_RESERVE_HUNTSMAN = 12;
    public static final int MAX_RESERVE_SMG = 75;
    public static final int CLIP_SMG = 25;

    //Scope charge: ticks to full charge (3x damage), and the bolt time after each scoped shot
    public static final int RIFLE_CHARGE_TICKS = 60;
    /**
     * The Sleeper reaches full charge faster: 45 ticks against the rifle's 60.
     */
    public static final int SLEEPER_CHARGE_TICKS = 45;
    public static final int RIFLE_REARM_TICKS = 30;

    //Huntsman draw + nock; SniperModel times its 42-tick bow reload on the shoot-animation counter
    public static final int HUNTSMAN_RELOAD_TICKS = 42;

    //Jarate recharge (20 s) and throw window (read from the synced cooldown)
    public static final int JARATE_COOLDOWN_TICKS = 400;
    /**
     * The first 12 of the 400 cooldown ticks play the throw; see isJarateThrowingClient.
     */
    public static final int JARATE_THROW_TICKS = 12;
    /**
     * Also the secondary combat distance and the Jarate maxRange.
     */
    public static final double JARATE_RANGE = 16.0;

    //Current SMG clip; primary ammo and SMG reserve live in the shared synced ammo
    protected int clipSecondary = CLIP_SMG;
    /**
     * Server-side counter; DATA_JARATE_COOLDOWN mirrors it for clients and is always set with it.
     */
    private int jarateCooldownTicks = 0;

    //Weapon types
    public enum SniperPrimaryWeapon {
        RIFLE("rifle"),
        SYDNEY_SLEEPER("sydney_sleeper"),
        HUNTSMAN("huntsman");

        private final String id;
        SniperPrimaryWeapon(String id) { this.id = id; }
        public String id() { return id; }

        /** Unknown ids, including ones from older saves, fall back to the rifle. */
        public static SniperPrimaryWeapon fromId(String id) {
            for (SniperPrimaryWeapon w : values()) if (w.id.equals(id)) return w;
            return RIFLE;
        }

        public static SniperPrimaryWeapon fromOrdinal(int ord) {
            SniperPrimaryWeapon[] vs = values();
            // Out-of-range ordinals fall back to the rifle instead of throwing.
            return (ord >= 0 && ord < vs.length) ? vs[ord] : RIFLE;
        }

        public static SniperPrimaryWeapon random(RandomSource r) {
            SniperPrimaryWeapon[] vs = values();
            // Each primary is equally likely, 1 in 3.
            return vs[r.nextInt(vs.length)];
        }
    }

    public enum SniperSecondaryWeapon {
        SMG("smg"),
        JARATE("jarate");

        private final String id;
        SniperSecondaryWeapon(String id) { this.id = id; }
        public String id() { return id; }

        /** Unknown ids fall back to the SMG. */
        public static SniperSecondaryWeapon fromId(String id) {
            for (SniperSecondaryWeapon w : values()) if (w.id.equals(id)) return w;
            return SMG;
        }

        public static SniperSecondaryWeapon fromOrdinal(int ord) {
            SniperSecondaryWeapon[] vs = values();
            // Out-of-range ordinals fall back to the SMG.
            return (ord >= 0 && ord < vs.length) ? vs[ord] : SMG;
        }

        public static SniperSecondaryWeapon random(RandomSource r) {
            SniperSecondaryWeapon[] vs = values();
            // SMG and Jarate are 1 in 2 each.
            return vs[r.nextInt(vs.length)];
        }
    }

    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractSniperEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractSniperEntity.class, EntityDataSerializers.INT);

    //Let the Jarate lockout sync to client (the jar bone hides while it recharges)
    private static final EntityDataAccessor<Integer> DATA_JARATE_COOLDOWN =
            SynchedEntityData.defineId(AbstractSniperEntity.class, EntityDataSerializers.INT);

    //Lit Huntsman arrow (flame bone and glow layer)
    private static final EntityDataAccessor<Boolean> DATA_ARROW_FLAMING =
            SynchedEntityData.defineId(AbstractSniperEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Weapons are synced by ordinal, so reordering the enum constants changes what existing
        // entities show.
        b.define(DATA_PRIMARY_WEAPON, SniperPrimaryWeapon.RIFLE.ordinal());
        b.define(DATA_SECONDARY_WEAPON, SniperSecondaryWeapon.SMG.ordinal());
        b.define(DATA_JARATE_COOLDOWN, 0);
        b.define(DATA_ARROW_FLAMING, false);
    }

    public SniperPrimaryWeapon getPrimaryWeapon() {
        // Reads synced data, so it is valid on both server and client.
        return SniperPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    public SniperPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    public void setPrimaryWeapon(SniperPrimaryWeapon type) {
        // Null is stored as the rifle, so the synced value is always a valid ordinal.
        if (type == null) type = SniperPrimaryWeapon.RIFLE;
        this.entityData.set(DATA_PRIMARY_WEAPON, type.ordinal());
    }

    public SniperSecondaryWeapon getSecondaryWeapon() {
        return SniperSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public SniperSecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    public void setSecondaryWeapon(SniperSecondaryWeapon type) {
        if (type == null) type = SniperSecondaryWeapon.SMG;
        this.entityData.set(DATA_SECONDARY_WEAPON, type.ordinal());
    }

    public int getJarateCooldownTicks() {
        // clamp to avoid negative junk from packets
        return Math.max(0, this.entityData.get(DATA_JARATE_COOLDOWN));
    }

    public boolean isJarateOnCooldown() {
        return getJarateCooldownTicks() > 0;
    }

    /** The throw animation plays during the first ticks of the recharge. */
    public boolean isJarateThrowingClient() {
        // True while the cooldown is above 388, which is the first 12 ticks after a throw.
        return getJarateCooldownTicks() > JARATE_COOLDOWN_TICKS - JARATE_THROW_TICKS;
    }

    // Server-only setter
    protected void setJarateCooldownTicks(int ticks) {
        // Negative input is stored as 0. The field and the synced value always change together
        // here.
        this.jarateCooldownTicks = Math.max(0, ticks);
        this.entityData.set(DATA_JARATE_COOLDOWN, this.jarateCooldownTicks);
    }

    public boolean isHuntsmanArrowFlamingClient() {
        // The server also reads its own flag through this synced value; tickHuntsmanFlameServer
        // relies on it.
        return this.entityData.get(DATA_ARROW_FLAMING);
    }

    protected void setHuntsmanArrowFlaming(boolean lit) {
        this.entityData.set(DATA_ARROW_FLAMING, lit);
    }

    /** Rifle and Sydney Sleeper: scoped, charged hitscan. */
    public boolean hasScopedRifle() {
        // Any primary other than the Huntsman counts as scoped, so a new primary constant is
        // treated like the rifle.
        return getPrimaryWeapon() != SniperPrimaryWeapon.HUNTSMAN;
    }

    //Animations
    private static final RawAnimation RIFLE_IDLE = RawAnimation.begin().thenLoop("sniper.rifle.idle");
    private static final RawAnimation RIFLE_RUN = RawAnimation.begin().thenLoop("sniper.rifle.running");
    private static final RawAnimation RIFLE_AIM = RawAnimation.begin().thenLoop("sniper.rifle.aiming");
    private static final RawAnimation BOW_IDLE = RawAnimation.begin().thenLoop("sniper.huntsman.idle");
    private static final RawAnimation BOW_RUN = RawAnimation.begin().thenLoop("sniper.huntsman.running");
    /**
     * Held on its last frame until the shoot counter runs out and the main controller picks
     * another animation.
     */
    private static final RawAnimation BOW_RELOAD = RawAnimation.begin().then("sniper.huntsman.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation SMG_IDLE = RawAnimation.begin().thenLoop("sniper.smg.idle");
    private static final RawAnimation SMG_RUN = RawAnimation.begin().thenLoop("sniper.smg.running");
    private static final RawAnimation SMG_RELOAD = RawAnimation.begin().then("sniper.smg.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation JAR_IDLE = RawAnimation.begin().thenLoop("sniper.throwable.idle");
    private static final RawAnimation JAR_RUN = RawAnimation.begin().thenLoop("sniper.throwable.running");
    private static final RawAnimation KUKRI_IDLE = RawAnimation.begin().thenLoop("sniper.kukri.idle");
    private static final RawAnimation KUKRI_RUN = RawAnimation.begin().thenLoop("sniper.kukri.running");
    private static final RawAnimation KUKRI_SWING = RawAnimation.begin().then("sniper.kukri.swinging", Animation.LoopType.PLAY_ONCE); //also the Jarate throw
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("sniper.kazotsky_kick");
    private static final RawAnimation LEGS_IDLE = RawAnimation.begin().thenLoop("sniper.idle.legs");
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("sniper.running.legs");

    /**
     * Kept so move orders can reach it; null until registerGoals runs.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    protected AbstractSniperEntity(EntityType<? extends AbstractSniperEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;

        this.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);

        // default weapons (randomized later in finalizeSpawn); they hold the largest reserves, so
        // saved ammo is not clamped before the saved weapons are read back
        this.setPrimaryWeapon(SniperPrimaryWeapon.RIFLE);
        this.setSecondaryWeapon(SniperSecondaryWeapon.SMG);

        // Maxima of the default weapons: 25 rifle reserve, 75 SMG reserve, 25 in the clip.
        this.setAmmo(MercEntity.WeaponSlot.PRIMARY, MAX_RESERVE_RIFLE);
        this.setAmmo(MercEntity.WeaponSlot.SECONDARY, MAX_RESERVE_SMG);
        this.setClipAmmo(MercEntity.WeaponSlot.SECONDARY, CLIP_SMG);

        this.moveControl = new FreeAimMoveControl(this);
    }

    /**
     * Max health 12.5 is only the default; finalizeSpawn replaces it with the configured value.
     * The longer follow range lets the Sniper pick targets from further off.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.5)
                .add(Attributes.MOVEMENT_SPEED, 0.18)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(NeoForgeMod.SWIM_SPEED, 1.80);
    }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority. Floating (0), and dancing, emergency resupply
        // and reloads (1), outrank combat (2).
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));

        // Passive wander
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));

        // Ordered movement
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        // Order moves (4) sit below combat (2) and above wandering (6).
        this.goalSelector.addGoal(4, moveOrderGoal);
        this.goalSelector.addGoal(5, new MercRaidMoveToBlockGoal(this, 1.0, 2.5, 20));
        this.goalSelector.addGoal(5, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        // Targeting: owner retaliation + acquisition
        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(2, new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true)
                .setVerticalFactor(0.5)
                .setLockedRescanFactor(4.0)
                .setSwitchHysteresis(0.85));

        // Ammo: resupply, and SMG reloads
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(4, new RoutineResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(1, new ReloadGoal<>(this, 0.9, 8, 10, 5.0, 8.5, 4.0, 40, 80));

        this.goalSelector.addGoal(3, new CallMedicGoal<>(this));
        this.goalSelector.addGoal(6, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        this.goalSelector.addGoal(6, new GuardTeamBannerGoal<>(this, 1.0, 24.0, 60));

        // Combat: the scoped rifle holds still and charges (setAimingForPrimary); the distances
        // below serve the Huntsman (primary) and the SMG / Jarate (secondary).
        this.goalSelector.addGoal(2, new CombatGoal<>(this,
                /*Huntsman*/ 28.0, 16.0, 8.0,
                /*SMG, Jarate*/ JARATE_RANGE, 8.0, 4.0)
                .setSpeedModifier(1.0)
                .setBackpedalPushFactor(6.0)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(0.30)
                .setMeleeAttackInterval(10)
                .setFollowingTargetEvenIfNotSeen(true)
                .setAimingForPrimary(true, 6.0)
                .setOrbiting(true, 5.0, 3.0, 5, 9, 30, 60));

        this.goalSelector.addGoal(4, new RallyApproachGoal<>(this, 1.0, 2.5));
    }

    @Override public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // An order issued before registerGoals has built the goal is dropped.
        if (moveOrderGoal != null) moveOrderGoal.issue(pos, ttlTicks);
    }

    /** Jarate is thrown when ready unless the owner turned the special toggle on. */
    protected boolean canThrowJarateNow() {
        return getSecondaryWeapon() == SniperSecondaryWeapon.JARATE && !isJarateOnCooldown() && !isSpecialToggleOn();
    }

    @Override
    public WeaponSlot decideCombatSlot() {
        LivingEntity t = getTarget();
        boolean targetValid = t != null && isValidCombatTarget(t);
        // With no valid target the distance is infinite, so every range check below fails and only
        // ammo decides.
        double dist = targetValid ? this.distanceTo(t) : Double.POSITIVE_INFINITY;
        WeaponSlot current = getActiveSlot();
        // Always false with Jarate equipped; the throw is handled separately.
        boolean smgHasAmmo = getSecondaryWeapon() == SniperSecondaryWeapon.SMG
                && (clipSecondary > 0 || getReserveAmmo(WeaponSlot.SECONDARY) > 0);

        // Jarate first, onto a target that is not soaked yet and within throw range
        if (targetValid && canThrowJarateNow() && dist <= JARATE_RANGE && !t.hasEffect(ModEffects.SOAKED)) {
            return WeaponSlot.SECONDARY;
        }

        // Kukri at arm's length; each close-range choice is kept a little further out than it is
        // taken so the slot doesn't flap at the edge.
        if (dist <= (current == WeaponSlot.MELEE ? 4.5 : 3.0)) return WeaponSlot.MELEE;

        // A scope is no good up close: the SMG takes over (the Huntsman keeps fighting)
        if (smgHasAmmo && hasScopedRifle() && dist <= (current == WeaponSlot.SECONDARY ? 10.0 : 7.0)) {
            // For example, at 8 blocks the Sniper switches to the SMG only if already on it (8 ≤
            // 10). From the rifle it stays, since 8 > 7.
            return WeaponSlot.SECONDARY;
        }

        if (hasAmmo(WeaponSlot.PRIMARY)) return WeaponSlot.PRIMARY;
        if (smgHasAmmo) return WeaponSlot.SECONDARY;
        // With no ammo anywhere the kukri is used at any distance.
        return WeaponSlot.MELEE;
    }

    @Override
    public void onWeaponSlotChanged(WeaponSlot now) {
        super.onWeaponSlotChanged(now);
        // Putting the rifle away drops the scope, so a charge is never carried through a swap.
        if (now != WeaponSlot.PRIMARY && isAiming()) setAiming(false);
    }

    @Override
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        // An SMG reload is dropped for the kukri when the target is at arm's length.
        return slot == WeaponSlot.SECONDARY && target != null && this.distanceTo(target) <= 3.0;
    }

    // Ammo: rifle/bow shots come straight off the reserve; the SMG fires from its clip
    @Override public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> getPrimaryWeapon() == SniperPrimaryWeapon.HUNTSMAN ? MAX_RESERVE_HUNTSMAN : MAX_RESERVE_RIFLE;
            // Jarate has no reserve, so the secondary maximum is 0.
            case SECONDARY -> getSecondaryWeapon() == SniperSecondaryWeapon.SMG ? MAX_RESERVE_SMG : 0;
            case MELEE -> 0;
        };
    }

    @Override public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.SECONDARY) {
            // Jarate has no ammo: only its recharge gates a throw, and the recharge starts in
            // onShotFired.
            if (getSecondaryWeapon() == SniperSecondaryWeapon.JARATE) return !isJarateOnCooldown();
            // A short clip takes nothing and fails, so the clip never goes negative.
            if (clipSecondary < amount) return false;
            clipSecondary -= amount;
            return true;
        }
        return super.tryConsumeAmmo(slot, amount);
    }

    @Override public ReloadMode reloadMode(WeaponSlot slot) {
        // Only the SMG reloads. Rifle, bow and Jarate report NONE.
        return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.SMG) ? ReloadMode.MAGAZINE : ReloadMode.NONE;
    }
    @Override public int clipSize(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.SMG) ? CLIP_SMG : 0;
    }
    @Override public int getClipAmmo(WeaponSlot slot) { return slot == WeaponSlot.SECONDARY ? clipSecondary : 0; }
    @Override public void setClipAmmo(WeaponSlot slot, int value) {
        // Clamped to 0..clipSize, so with Jarate equipped the clip is forced to 0. For this reason
        // the weapon must be set before the clip.
        if (slot == WeaponSlot.SECONDARY) clipSecondary = Mth.clamp(value, 0, clipSize(slot));
    }
    /**
     * The kukri has no reserve; other slots read the shared synced ammo.
     */
    @Override public int getReserveAmmo(WeaponSlot slot) { return slot == WeaponSlot.MELEE ? 0 : getAmmo(slot); }
    @Override public void setReserveAmmo(WeaponSlot slot, int value) { setAmmo(slot, value); }

    @Override public int reloadStartTicks(WeaponSlot slot) { return 0; }
    @Override public int reloadPerShellTicks(WeaponSlot slot) { return 0; }
    /**
     * An SMG reload is a single 22-tick cycle with no start, per-shell or end phase.
     */
    @Override public int reloadCycleTicks(WeaponSlot slot) { return slot == WeaponSlot.SECONDARY ? 22 : 0; }
    @Override public int reloadEndTicks(WeaponSlot slot) { return 0; }

    @Override public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            // The bolt (1.5 s) matches RIFLE_REARM_TICKS; the bow fires once per 42-tick reload.
            case PRIMARY -> getPrimaryWeapon() == SniperPrimaryWeapon.HUNTSMAN ? HUNTSMAN_RELOAD_TICKS - 1 : RIFLE_REARM_TICKS;
            // Jarate's interval equals its 400-tick recharge. The SMG fires every 2 ticks, so a
            // 25-round clip lasts about 50 ticks.
            case SECONDARY -> getSecondaryWeapon() == SniperSecondaryWeapon.JARATE ? JARATE_COOLDOWN_TICKS : 2;
            case MELEE -> 1000; // the combat goal times the kukri
        };
    }

    @Override
    protected int shootAnimTicks() {
        // The Huntsman's shoot counter runs the full 42-tick reload, so BOW_RELOAD plays
        // throughout.
        return getActiveSlot() == WeaponSlot.PRIMARY && getPrimaryWeapon() == SniperPrimaryWeapon.HUNTSMAN
                ? HUNTSMAN_RELOAD_TICKS : super.shootAnimTicks();
    }

    // Scope charge (MercEntity aiming): the combat goal holds the Sniper still and fires at full charge
    @Override public boolean usesAiming(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY && hasScopedRifle(); }

    @Override public int aimMaxTicks(WeaponSlot slot) {
        if (!usesAiming(slot)) return 0;
        return getPrimaryWeapon() == SniperPrimaryWeapon.SYDNEY_SLEEPER ? SLEEPER_CHARGE_TICKS : RIFLE_CHARGE_TICKS;
    }

    /**
     * Close targets are quick-scoped: the charge waited for shrinks with distance, to a quarter at
     * 10 blocks or less, and aimDamageMult shrinks with it (1.5x instead of 3x).
     */
    @Override public int aimEffectiveMaxTicks(WeaponSlot slot, @Nullable LivingEntity target) {
        int max = aimMaxTicks(slot);
        if (target == null) return max;
        // Examples: at 20 blocks, 60 × 0.5 = 30 ticks; at 8 blocks the clamp gives 60 × 0.25 = 15;
        // at 40 blocks or more, the full 60. Never below 1.
        return Math.max(1, (int) Math.round(max * Mth.clamp(this.distanceTo(target) / 40.0, 0.25, 1.0)));
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // Counted down on the server only; clients read the synced copy.
            if (jarateCooldownTicks > 0) setJarateCooldownTicks(jarateCooldownTicks - 1);
            tickHuntsmanFlameServer();
        }
    }

    /**
     * The nocked arrow catches fire while the Sniper burns (fire, lava, a Pyro's flames) and goes
     * out in water or when the weapon is no longer the Huntsman; a shot carries the flame away.
     */
    private void tickHuntsmanFlameServer() {
        boolean lit = isHuntsmanArrowFlamingClient();
        // Water is checked first, so a burning Sniper in water keeps the arrow unlit.
        if (getPrimaryWeapon() != SniperPrimaryWeapon.HUNTSMAN || this.isInWaterOrBubble()) {
            if (lit) setHuntsmanArrowFlaming(false);
        } else if (!lit && (this.isOnFire() || this.isInLava())) {
            setHuntsmanArrowFlaming(true);
        }
    }

    // Crits: the rifle and bow only crit by headshot (no random crits, as in TF2)
    @Override
    public boolean critsEnabled(WeaponSlot s) { return s != WeaponSlot.PRIMARY && ModCommonConfig.COMMON.general.allowRandomCrits.get(); }
    @Override
    public CritMode critMode(WeaponSlot s) { return s == WeaponSlot.MELEE ? CritMode.PER_HIT : CritMode.WINDOWED; }
    @Override
    public double critBaseChance(WeaponSlot s) { return s == WeaponSlot.MELEE ? 0.15 : 0.02; }
    @Override
    public double critMaxChance(WeaponSlot s) { return s == WeaponSlot.MELEE ? 0.15 : 0.12; }

    // Hitscan: rifle / Sleeper 5.0 (TF2 50) before charge; SMG 0.8 per bullet
    @Override public int pelletsPerShot(WeaponSlot slot) {
        // The Huntsman and Jarate fire no pellets; those slots fire projectiles (see fireType).
        if (slot == WeaponSlot.PRIMARY) return hasScopedRifle() ? 1 : 0;
        return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.SMG) ? 1 : 0;
    }
    @Override public double pelletDamage(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return hasScopedRifle() ? 5.0 : 0.0;
        return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.SMG) ? 0.8 : 0.0;
    }
    @Override public double spreadDeg(WeaponSlot slot) { return slot == WeaponSlot.SECONDARY ? 1.5 : 0.0; }
    @Override public double maxRange(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 64.0;
            // Jarate's reach is its 16-block throw range.
            case SECONDARY -> getSecondaryWeapon() == SniperSecondaryWeapon.JARATE ? JARATE_RANGE : 30.0;
            case MELEE -> 3.0;
        };
    }

    @Override
    public MercEntity.DamageKind damageKind(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? MercEntity.DamageKind.MELEE : MercEntity.DamageKind.PROJECTILE;
    }

    // Falloff: none for the rifle; the SMG falls off like the other secondaries
    @Override public double falloffCloseDist(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 64.0 : 8.0; }
    @Override public double falloffMidDist(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 64.0 : 16.0; }
    @Override public double falloffFarDist(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 64.0 : 24.0; }
    @Override public double falloffMidMult(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 1.0 : 0.80; }
    @Override public double falloffFarMult(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 1.0 : 0.55; }

    /**
     * Only secondary weapons circle the target.
     */
    @Override public boolean usesCombatOrbiting(WeaponSlot slot) { return slot == WeaponSlot.SECONDARY; }

    protected boolean isHeadshotBlacklisted(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        // A type with no registry key is never blacklisted.
        if (id == null) return false;
        // The config list is parsed again on every check. Blank, null or malformed entries
        // (tryParse gives null) are skipped.
        for (String entry : ModCommonConfig.COMMON.mobs.sniper.headshotBlacklist.get()) {
            if (entry == null) continue;
            ResourceLocation parsed = ResourceLocation.tryParse(entry.trim());
            if (parsed != null && parsed.equals(id)) return true;
        }
        return false;
    }

    /**
     * A scoped shot that lands at head height (as the Huntsman arrow judges it) on a target that
     * is not blacklisted and wears nothing on its head.
     */
    protected boolean isHeadshot(LivingEntity target, Vec3 hitPos) {
        // A shot without the scope up never headshots.
        if (!isAiming() || isHeadshotBlacklisted(target)) return false;
        // Any item on the head, not only armor, prevents a headshot.
        if (!target.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) return false;
        // The hit must be no lower than 0.25 below the eyes. For example, with eyes at y 65.62,
        // hits at 65.37 or higher count.
        return hitPos.y >= target.getEyeY() - 0.25;
    }

    @Override
    protected double modifyDamageBeforeHurt(WeaponSlot slot, LivingEntity target, Vec3 from, Vec3 hitPos,
                                            double damage, Tf2CritType critType) {
        double result = super.modifyDamageBeforeHurt(slot, target, from, hitPos, damage, critType);
        // Charge and headshot scaling apply only to scoped primary shots.
        if (slot != WeaponSlot.PRIMARY || !hasScopedRifle()) return result;
        // Charge takes the body shot from 1x to 3x (TF2's 50 to 150).
        result *= aimDamageMult(slot, target);
        // A headshot is a full crit; a mini-crit already applied (Soaked, Buff Banner) is replaced,
        // not stacked.
        if (!critType.isCrit() && isHeadshot(target, hitPos)) {
            Tf2Crits.playImpactSound(target, Tf2CritType.CRIT);
            // Dividing by the applied multiplier swaps it for the crit, so damage d under
            // multiplier m becomes d × CRIT / m. This requires m to be nonzero.
            result *= Tf2CritType.CRIT.damageMultiplier() / critType.damageMultiplier();
        }
        return result;
    }

    @Override
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, Tf2CritType critType) {
        double dealt = super.dealMercDamageOnce(target, slot, from, hitPos, critType);
        // Sydney Sleeper: a hit soaks the target in Jarate for 2 s, up to 5 s at full charge.
        if (dealt > 0.0 && slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == SniperPrimaryWeapon.SYDNEY_SLEEPER
                && target.isAlive()) {
            // Charge is measured against the full, not the quick-scope, charge, so a quick-scoped
            // shot gives less than 1. For example, 30 of 60 ticks gives 0.5, which means 40 + 30 =
            // 70 ticks of Soaked. max(1, ...) keeps the division defined.
            double charge = Mth.clamp(getAimTicks() / (double) Math.max(1, aimMaxTicks(slot)), 0.0, 1.0);
            target.addEffect(new MobEffectInstance(ModEffects.SOAKED, 40 + (int) Math.round(60.0 * charge), 0));
        }
        return dealt;
    }

    // Projectiles: Huntsman arrows and Jarate
    @Override
    public FireType fireType(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY && !hasScopedRifle()) return FireType.PROJECTILE;
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.JARATE) return FireType.PROJECTILE;
        return FireType.HITSCAN;
    }

    @Override
    public double projectileSpeed(WeaponSlot slot) {
        // Only the Huntsman uses this; the scoped rifle is hitscan.
        if (slot == WeaponSlot.PRIMARY) return 2.6;
        // Jarate leaves at 1.5, the same speed as the player's throw.
        if (slot == WeaponSlot.SECONDARY) return 1.5;
        return super.projectileSpeed(slot);
    }

    @Override
    public double projectileInaccuracyDeg(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? 0.0 : 1.0;
    }

    // Arrows lead moving targets and aim for the head, lifted for the arrow's drop
    @Override public boolean usesPredictiveShot(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY && !hasScopedRifle(); }
    @Override public float predictiveShotChance(WeaponSlot slot) { return usesPredictiveShot(slot) ? 1.0F : 0.0F; }
    /**
     * The lead is computed at the arrow's own speed.
     */
    @Override public double predictiveShotAimSpeed(WeaponSlot slot) { return projectileSpeed(slot); }

    @Override
    protected Vec3 getPredictiveShotBaseAimPoint(WeaponSlot slot, LivingEntity target) {
        if (!usesPredictiveShot(slot)) return super.getPredictiveShotBaseAimPoint(slot, target);
        // The arrow falls about 0.0325 blocks/tick² (arrow gravity less the arrow's own lift), so
        // the drop over t ticks of flight is about 0.016 t².
        double t = this.distanceTo(target) / projectileSpeed(slot);
        return new Vec3(target.getX(), target.getEyeY() + 0.016 * t * t, target.getZ());
    }

    // Upward lift applied to the Jarate throw, as for the Scout's Mad Milk
    protected double jarateLiftPerBlock() { return 0.008; }
    protected double jarateLiftMax() { return 0.24; }

    @Override
    public @Nullable Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType crit) {
        // A near-zero velocity has no direction to normalize, so the view vector is used instead.
        Vec3 dir = initialVelocity.lengthSqr() > 1.0E-6 ? initialVelocity.normalize() : this.getViewVector(1.0f).normalize();

        if (slot == WeaponSlot.PRIMARY && !hasScopedRifle()) {
            // The spread was already applied to the direction, so the arrow flies straight.
            return HuntsmanArrowEntity.launch(level(), ModEntities.HUNTSMAN_ARROW.get(), this, spawnPos, dir,
                    projectileSpeed(slot), 0.0f, isHuntsmanArrowFlamingClient(), crit);
        }

        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.JARATE) {
            LivingEntity t = this.getTarget();
            double lift = 0.12; // gentle arc without a target
            if (t != null && isValidCombatTarget(t)) {
                // lift grows with distance (linear), clamped to a sane max
                lift = Mth.clamp(this.getEyePosition().distanceTo(t.getBoundingBox().getCenter()) * jarateLiftPerBlock(), 0.0, jarateLiftMax());
            }
            // The lift is added to the unit direction and then renormalized, so it tilts the throw
            // without speeding it. Lift 0.128 on a level aim gives about 7.3° up.
            dir = new Vec3(dir.x, dir.y + lift, dir.z).normalize();

            // Spawned here and added to the level, so callers must not add it again.
            ThrownJarate jar = new ThrownJarate(ModEntities.THROWN_JARATE.get(), this, level());
            jar.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            // No inaccuracy: the direction already holds the tilt.
            jar.shoot(dir.x, dir.y, dir.z, (float) projectileSpeed(slot), 0.0f);
            level().addFreshEntity(jar);
            return jar;
        }

        // Hitscan slots, and anything else, go to the base.
        return super.createProjectile(slot, spawnPos, initialVelocity, crit);
    }

    @Override
    public void onShotFired(WeaponSlot slot) {
        // The client returns before any state changes; these values reach it through synced data.
        super.onShotFired(slot);
        if (level().isClientSide) return;
        if (slot == WeaponSlot.PRIMARY && hasScopedRifle()) {
            // Work the bolt: the charge starts over after RIFLE_REARM_TICKS without aiming.
            setAiming(false);
            setAimRearmCooldown(RIFLE_REARM_TICKS);
        } else if (slot == WeaponSlot.PRIMARY) {
            setHuntsmanArrowFlaming(false); // the lit arrow left with the shot
        } else if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.JARATE) {
            // Restarts the full 400-tick recharge, which is what hides the jar and plays the
            // throw.
            setJarateCooldownTicks(JARATE_COOLDOWN_TICKS);
        }
    }

    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return hasScopedRifle() ? new Vec3(-0.30, 0.50, 0.60) : new Vec3(-0.25, 0.20, 0.40);
        if (slot == WeaponSlot.SECONDARY) {
            return getSecondaryWeapon() == SniperSecondaryWeapon.JARATE ? new Vec3(-0.28, 0.45, 0.45) : new Vec3(-0.30, 0.25, 0.35);
        }
        return Vec3.ZERO;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        //Main Body
        controllers.add(new AnimationController<AbstractSniperEntity>(this, "main", 2, state -> {
            AnimationController<AbstractSniperEntity> ctrl = state.getController();
            // The dance overrides every weapon pose.
            if (isKazotskyDancing()) {
                ctrl.setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }
            ctrl.setAnimationSpeed(1.0);
            boolean moving = isMovingEvenSlow();
            return switch (getActiveSlot()) {
                // While the synced shoot counter runs, the bow reload plays instead of idle or
                // run.
                case PRIMARY -> getPrimaryWeaponClient() == SniperPrimaryWeapon.HUNTSMAN
                        ? state.setAndContinue(getShootAnimTicksClient() > 0 ? BOW_RELOAD : moving ? BOW_RUN : BOW_IDLE)
                        : state.setAndContinue(isAiming() ? RIFLE_AIM : moving ? RIFLE_RUN : RIFLE_IDLE);
                case SECONDARY -> {
                    if (getSecondaryWeaponClient() == SniperSecondaryWeapon.JARATE) {
                        // The Jarate throw reuses the kukri swing.
                        yield state.setAndContinue(isJarateThrowingClient() ? KUKRI_SWING : moving ? JAR_RUN : JAR_IDLE);
                    }
                    if (isReloading()) {
                        // HOLD_ON_LAST_FRAME — stop once finished instead of freezing on the last frame
                        if (ctrl.hasAnimationFinished()) yield PlayState.STOP;
                        yield state.setAndContinue(SMG_RELOAD);
                    }
                    yield state.setAndContinue(moving ? SMG_RUN : SMG_IDLE);
                }
                case MELEE -> state.setAndContinue(this.swinging ? KUKRI_SWING : moving ? KUKRI_RUN : KUKRI_IDLE);
            };
        }));

        //Legs / Movement
        controllers.add(new AnimationController<AbstractSniperEntity>(this, "legs", 2, state -> {
            // Stopping the legs lets the dance in the main controller drive the whole body.
            if (isKazotskyDancing()) return PlayState.STOP;
            boolean moving = isMovingEvenSlow();
            // Example: 0.01 blocks/tick × 80 = 0.8. Clamped to 0.35..1.6, so 0.02 blocks/tick or
            // faster plays at 1.6.
            state.getController().setAnimationSpeed(moving ? animSpeedMulFromVelocity() : 1.0);
            return state.setAndContinue(moving ? LEGS_RUN : LEGS_IDLE);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // --------- Animation helpers ---------
    protected boolean isMovingEvenSlow() {
        Vec3 v = this.getDeltaMovement();
        // Horizontal only, above 0.005 blocks per tick
        return v.x * v.x + v.z * v.z > 2.5e-5;
    }
    protected float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        return Mth.clamp((float) (Math.sqrt(v.x * v.x + v.z * v.z) * 80.0), 0.35f, 1.6f);
    }

    // SAVE Sniper weapons to persistent NBT data
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Weapons are saved by string id, not ordinal, so saves survive reordering the enums.
        tag.putString("SniperPrimaryWeapon", getPrimaryWeapon().id());
        tag.putString("SniperSecondaryWeapon", getSecondaryWeapon().id());
        tag.putInt("SniperClipSecondary", clipSecondary);
        // The server field is saved, not the synced copy.
        tag.putInt("JarateCooldown", jarateCooldownTicks);
        tag.putBoolean("HuntsmanArrowFlaming", isHuntsmanArrowFlamingClient());
    }

    // LOAD Sniper weapons from persistent NBT data
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Weapons before the clip, because the clip size depends on the weapon.
        setPrimaryWeapon(SniperPrimaryWeapon.fromId(tag.getString("SniperPrimaryWeapon")));
        setSecondaryWeapon(SniperSecondaryWeapon.fromId(tag.getString("SniperSecondaryWeapon")));
        // Re-clamp the reserves the base restored to the restored weapons' maximums.
        setAmmo(WeaponSlot.PRIMARY, getAmmo(WeaponSlot.PRIMARY));
        setAmmo(WeaponSlot.SECONDARY, getAmmo(WeaponSlot.SECONDARY));
        // A missing key gives a full 25 clip; with Jarate equipped the clamp lowers it to 0.
        setClipAmmo(WeaponSlot.SECONDARY, tag.contains("SniperClipSecondary") ? tag.getInt("SniperClipSecondary") : CLIP_SMG);
        // Missing keys read as 0 and false: no cooldown, unlit arrow.
        setJarateCooldownTicks(tag.getInt("JarateCooldown"));
        setHuntsmanArrowFlaming(tag.getBoolean("HuntsmanArrowFlaming"));
    }

    // Reload and weapon sound effects
    @Override public @Nullable SoundEvent reloadCycleSound(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SniperSecondaryWeapon.SMG ? ModSounds.SMG_RELOAD.get() : null;
    }
    @Override public float reloadSoundVolume(WeaponSlot slot) { return 0.5f; }

    @Override protected @Nullable SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case RIFLE -> crit ? ModSounds.SNIPER_RIFLE_SHOOT_CRIT.get() : ModSounds.SNIPER_RIFLE_SHOOT.get();
                case SYDNEY_SLEEPER -> crit ? ModSounds.SYDNEY_SLEEPER_SHOOT_CRIT.get() : ModSounds.SYDNEY_SLEEPER_SHOOT.get();
                case HUNTSMAN -> crit ? ModSounds.BOW_SHOOT_CRIT.get() : ModSounds.BOW_SHOOT.get();
            };
        }
        if (slot == WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == SniperSecondaryWeapon.JARATE) return ModSounds.SNIPER_THROW.get();
            return crit ? ModSounds.SMG_SHOOT_CRIT.get() : ModSounds.SMG_SHOOT.get();
        }
        return null;
    }

    @Override protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2.00f; //200% volume for weapons
    }

    @Override protected float getSoundVolume() {
        return 0.5f; //50% general volume for voicelines
    }
    @Override public float getVoicePitch() {
        return 1.0f; // fixed, non-randomized pitch
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // TF2 Voicelines
    @Override protected SoundEvent getAmbientSound() { return ModSounds.SNIPER_BATTLECRY.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.SNIPER_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return ModSounds.SNIPER_DEATH.get(); }

    @Override
    public int getAmbientSoundInterval() {
        return 1200 + this.getRandom().nextInt(1000); // 60-110 seconds
    }

    @Override
    public void playAmbientSound() {
        // only speak 30% of the time
        if (this.getRandom().nextFloat() >= 0.30f) return;
        super.playAmbientSound();
    }

    @Override protected SoundEvent kazotskyDanceVoiceSound() { return ModSounds.SNIPER_DANCE.get(); }

    // TF2 Voicelines for callouts
    @Override protected SoundEvent medicCallSoundEvent()      { return ModSounds.SNIPER_MEDIC.get(); }
    @Override protected SoundEvent meleedareSoundEvent()      { return ModSounds.SNIPER_MELEEDARE.get(); }
    @Override protected SoundEvent helpSoundEvent()           { return ModSounds.SNIPER_HELPME.get(); }
    @Override protected SoundEvent negativeSoundEvent()       { return ModSounds.SNIPER_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent()      { return ModSounds.SNIPER_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent()       { return ModSounds.SNIPER_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent()    { return ModSounds.SNIPER_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.SNIPER_SENTRY.get(); }
    @Override protected @Nullable SoundEvent reviveSoundEvent() { return ModSounds.SNIPER_RESURRECT.get(); }

    @Override
    protected SoundEvent meleeAttackSound() {
        return ModSounds.BLADE_HIT.get(); // kukri
    }

    // PRIMARY GATES CELEBRATION
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        // Only primary-slot hits count, whatever their damage kind.
        return slot == WeaponSlot.PRIMARY;
    }

    // Sizing: eye height 1.62 places the scope and the hitscan start
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDefaultDimensions(pose).withEyeHeight(1.62f);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType reason,
                                        @Nullable SpawnGroupData spawnData) {
        // Runs after the base setup; the loadout and ammo below replace the constructor defaults.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        // Randomly roll the Sniper's loadout
        this.setPrimaryWeapon(SniperPrimaryWeapon.random(this.random));
        this.setSecondaryWeapon(SniperSecondaryWeapon.random(this.random));

        // Reset ammo (mobs should spawn combat-ready)
        setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        setAmmo(WeaponSlot.SECONDARY, maxAmmo(WeaponSlot.SECONDARY));
        setClipAmmo(WeaponSlot.SECONDARY, clipSize(WeaponSlot.SECONDARY));
        setJarateCooldownTicks(0);
        setHuntsmanArrowFlaming(false);

        // Apply HP from config
        AttributeInstance inst = this.getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) {
            inst.setBaseValue(ModCommonConfig.COMMON.mobs.sniper.maxHealth.get());
            // Health is set to the base value, so a modifier on max health is not counted.
            this.setHealth((float) inst.getBaseValue()); // "Spawn with full health"
        }

        return data;
    }

    // Faction color should be defined by the subclass override
    protected abstract ChatFormatting getFactionColor();

    // Nametag faction colors
    @Override
    public Component getName() {
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        // copy() styles a new component, leaving the stored custom name unchanged.
        return base.copy().withStyle(getFactionColor());
    }
}
