package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.SandvichShareManager;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.MercCritResolver;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.item.ReanimatorItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;
import com.pelmerio.tf2_mobs.common.registry.ModDamageTypes;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.HitscanUtil;
import com.pelmerio.tf2_mobs.common.util.MercEnchantmentUtil;
import com.pelmerio.tf2_mobs.common.util.MercFakePlayerUtil;
import com.pelmerio.tf2_mobs.common.util.MercLevelingUtil;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;
import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotMercEntity;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all mercenaries in the mod.
 *
 * MercEntity intentionally centralizes cross-mob systems so each merc only
 * needs to define its weapon/class-specific behavior through abstract hooks.
 *
 * Systems owned here:
 *  - Synced combat/animation state shared with clients (reload, aim, muzzle,
 *    weapon-slot visuals, and fire timing state).
 *  - Weapon and ammo slot framework (PRIMARY/SECONDARY/MELEE), including
 *    switch-time fire cooldown behavior.
 *  - Shot orchestration and simulation bridges for hitscan/projectile attacks,
 *    including cross-mob crit ownership logic through MercCritResolver.
 *  - Shared AI execution loops that individual classes customize by overrides
 *    (for example move-on-target and shooting gates), rather than replacing the
 *    whole flow in each class.
 *  - Accuracy/prediction framework used by multiple TF2-inspired mercs.
 *  - Faction/team integration helpers (ally checks, shared target filtering,
 *    recall/commands/upgrade interactions).
 *  - Shared voice-line and emote cadence controls used by derived mercs.
 *
 * Derived mercs (for example scout/spy/pyro) should prefer extending systems
 * through overrides instead of duplicating infrastructure here.
 */
public abstract class MercEntity extends PathfinderMob implements OwnableEntity {

    /* =========================
     * Synced Combat/Animation State
     * =========================
     * These values must be synchronized to clients for visual feedback.
     */
    public enum WeaponSlot { PRIMARY, SECONDARY, MELEE }

    /** Damage category of a weapon slot, used to pick the damage source and for kill reactions. */
    public enum DamageKind { PROJECTILE, BLAST, FIRE, MELEE }

    private static final EntityDataAccessor<Integer> DATA_WEAPON_SLOT =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_FACTION =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_PRIMARY_AMMO =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_AMMO =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    protected static final EntityDataAccessor<Boolean> DATA_WEAPON_WARMING =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    protected static final EntityDataAccessor<Boolean> DATA_WEAPON_FIRING =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /** Synced crit visual flag (true while a crit window or a crit flash is active). */
    protected static final EntityDataAccessor<Boolean> DATA_CRIT_ACTIVE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /* =========================
     * Ranged-only: Reload + muzzle push (synced)
     * ========================= */
    private static final EntityDataAccessor<Boolean> DATA_RELOADING =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_RELOAD_STAGE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Arm-kick pulse length (shared across ranged weapons). */
    private static final EntityDataAccessor<Integer> DATA_ARM_KICK =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Shared shot-flash pulse used by muzzle/eye flash visuals. */
    private static final EntityDataAccessor<Integer> DATA_SHOT_FLASH =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /* =========================
     * Generic aim render/state data
     * ========================= */
    private static final EntityDataAccessor<Boolean> DATA_AIMING =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_AIM_TICKS =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SHOOT_ANIM =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Client-visible Ubercharge state (used for render effects). */
    private static final EntityDataAccessor<Boolean> DATA_UBER_ACTIVE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_BEING_HEALED =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /* =========================
     * Ownership + leveling state
     * ========================= */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** Cost to hire in "emeralds" (config-specific item count). Rolled once on the server. */
    private static final EntityDataAccessor<Integer> DATA_HIRE_COST =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_ORDER_MODE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_AGGRO_MODE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Optional per-class "special" on/off toggle (some mercs may ignore this). */
    private static final EntityDataAccessor<Boolean> DATA_SPECIAL_TOGGLE =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /** Kill count credited to this hired merc (persisted). */
    private static final EntityDataAccessor<Integer> DATA_KILL_COUNT =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Current merc level (0..MAX_MERC_LEVEL). */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.INT);

    /** Synced Kazotsky Kick dance state so clients can render the special pose reliably. */
    private static final EntityDataAccessor<Boolean> DATA_KAZOTSKY_DANCING =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /** Persisted flag used by natural despawn rules. */
    private static final EntityDataAccessor<Boolean> DATA_NATURAL_SPAWNED =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /** Synced flag for features unlocked through an installed Reanimator. */
    private static final EntityDataAccessor<Boolean> DATA_HAS_REANIMATOR =
            SynchedEntityData.defineId(MercEntity.class, EntityDataSerializers.BOOLEAN);

    /* =========================
     * Shared Cross-Class Cooldowns (server-side)
     * =========================
     * These cadence/counter fields are shared across many mercs, so they live in
     * MercEntity instead of being redefined in each class.
     */
    // Incoming / rally cadence
    protected int voIncomingCooldown;

    protected int voHelpCooldown;

    // Timing used after incoming call before allies commit to help
    protected int helpAfterIncomingDelayTicks = 0;

    /* =========================
     * Shared Weapon/Fire Runtime State (server-side)
     * =========================
     * Effective warmup and fire-interval countdowns used by the shared weapon loop.
     */
    // Trigger/runtime state read by the shared fire controller
    private boolean triggerHeld;

    private int warmupTicksLeft;

    protected float barrelSpinAngleRad = 0.0F;

    private int fireIntervalLeft;

    /** Blocks automatic firing for a short time after a weapon switch. */
    protected int postSwitchFireCooldownTicks = 0;

    /**
     * Extra cooldown ticks applied when swapping weapons.
     * Override to increase/decrease the anti-spam window per class.
     */
    protected int postSwitchFireCooldownTicks() {
        return 10;
    }

    /**
     * Per-class combat spacing/profile hook. Override to customize ranged or
     * melee effective distances without replacing combat behavior.
     */
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        return distances;
    }

    /** Hitscan targets must be visible for a brief continuous window before firing. */
    private static final int TARGET_VISIBILITY_REACTION_TICKS = 6;

    /** Server-side timer that blocks firing until the active target has been visible for the reaction window. */
    private int targetVisibilityFireBlockTicks = 0;

    private boolean hadTargetLineOfSight = false;

    /**
     * Shared target-visibility fire gate.
     *
     * Any ranged AI that validates line-of-sight should call this every tick.
     * If the target breaks sight the reaction timer resets; after that the
     * mercenary waits a short reaction window before it may fire again.
     */
    public void updateTargetVisibilityFireBlock(@Nullable LivingEntity target, boolean hasLineOfSight) {
        if (level().isClientSide) return;

        // With no live target, the gate is reset to open and sight is treated as held, so the next
        // valid target can be fired on immediately.
        if (target == null || !target.isAlive()) {
            targetVisibilityFireBlockTicks = 0;
            hadTargetLineOfSight = true;
            return;
        }

        if (!hasLineOfSight) {
            // Losing sight re-arms the full 6-tick window every tick, so after a target breaks
            // cover the merc must see it for 6 ticks in a row before firing.
            targetVisibilityFireBlockTicks = TARGET_VISIBILITY_REACTION_TICKS;
            hadTargetLineOfSight = false;
            return;
        }

        if (!hadTargetLineOfSight) {
            hadTargetLineOfSight = true;
            // When visibility is restored, keep the existing reaction delay
            // instead of snapping directly into firing on LOS return.
        }

        // The block only counts down on ticks with line of sight, so time spent without sight
        // never shortens the reaction window.
        if (targetVisibilityFireBlockTicks > 0) {
            targetVisibilityFireBlockTicks--;
        }
    }

    public boolean canFireAtVisibleTargetNow() {
        return targetVisibilityFireBlockTicks <= 0;
    }

    public boolean isTargetVisibilityFireBlocked() {
        return targetVisibilityFireBlockTicks > 0;
    }

    public void resetTargetVisibilityFireBlock() {
        targetVisibilityFireBlockTicks = 0;
        hadTargetLineOfSight = true;
    }

    /* =========================
     * Movement Modifier State (server-side only)
     * =========================
     * Identifier used for transient speed slow modifiers.
     */
    protected static final ResourceLocation MOVE_SLOW_ID = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "merc_move_slow");

    // Crit window state (persistent/window-based)
    private int critWindowTicksLeft;

    private int critWindowCooldown;

    private int critRollCooldown;

    private static final int CRIT_RECENT_WINDOW_TICKS = 40 * 10;

    /**
     * Shared crit model selector.
     * @apiNote WINDOWED keeps TF2-like periodic crit windows; PER_HIT rolls independently per shot.
     */
    public enum CritMode { WINDOWED, PER_HIT }

    private static final class DmgSample {
        final long time;

        final float amount;

        DmgSample(long time, float amount) {
            this.time = time;
            this.amount = amount;
        }
    }

    private final ArrayDeque<DmgSample> recentDamage = new ArrayDeque<>();

    private float recentDamageTotal;

    /** Post-crit visual persistence so effects and crit logic can stay distinct on clients. */
    private int critVisualFlashTicks;

    @Nullable
    private BlockPos raidMoveTargetPos;

    protected MercEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        builder.define(DATA_WEAPON_SLOT, WeaponSlot.PRIMARY.ordinal());
        builder.define(DATA_FACTION, 0);

        builder.define(DATA_PRIMARY_AMMO, 0);
        builder.define(DATA_SECONDARY_AMMO, 0);

        builder.define(DATA_WEAPON_WARMING, false);
        builder.define(DATA_WEAPON_FIRING, false);
        builder.define(DATA_CRIT_ACTIVE, false);

        builder.define(DATA_RELOADING, false);
        builder.define(DATA_RELOAD_STAGE, ReloadStage.NONE.ordinal());

        builder.define(DATA_ARM_KICK, 0);
        builder.define(DATA_SHOT_FLASH, 0);

        builder.define(DATA_AIMING, false);
        builder.define(DATA_AIM_TICKS, 0);
        builder.define(DATA_SHOOT_ANIM, 0);

        builder.define(DATA_UBER_ACTIVE, false);
        builder.define(DATA_BEING_HEALED, false);
        builder.define(DATA_OWNER_UUID, java.util.Optional.empty());
        builder.define(DATA_HIRE_COST, 0);
        builder.define(DATA_ORDER_MODE, OrderMode.FOLLOW.ordinal());
        builder.define(DATA_AGGRO_MODE, AggroMode.NEUTRAL.ordinal());
        builder.define(DATA_SPECIAL_TOGGLE, false);
        builder.define(DATA_KILL_COUNT, 0);
        builder.define(DATA_LEVEL, 0);
        builder.define(DATA_KAZOTSKY_DANCING, false);
        builder.define(DATA_NATURAL_SPAWNED, false);
        builder.define(DATA_HAS_REANIMATOR, false);
    }

    /** Serializes combat, ownership, order and pathing state needed to rehydrate the merc on load. */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        tag.putInt("MercWeaponSlot", getActiveSlot().ordinal());
        tag.putInt("MercFactionId", getFactionId());

        tag.putInt("MercAmmoPrimary", getAmmo(WeaponSlot.PRIMARY));
        tag.putInt("MercAmmoSecondary", getAmmo(WeaponSlot.SECONDARY));

        // The home banner is saved as a UUID only; getHomeBanner resolves it again each time it is
        // called.
        if (homeBannerId != null) tag.putUUID("HomeBannerId", homeBannerId);

        // Hired ownership + hire cost
        UUID ou = getOwnerUUID();
        if (ou != null) tag.putUUID("MercOwner", ou);
        tag.putInt("MercHireCost", getHireCost());
        tag.putInt("MercOrderMode", getOrderMode().ordinal());
        tag.putInt("MercAggroMode", getAggroMode().ordinal());
        tag.putBoolean("MercSpecialToggle", isSpecialToggleOn());

        // Merc ammo-supply fallback inventory.
        NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
        // The container's own stack is handed to the save helper; a NonNullList of size 1 matches
        // the single slot.
        items.set(0, ammoSupplyInv.getItem(0));
        CompoundTag invTag = new CompoundTag();
        ContainerHelper.saveAllItems(invTag, items, this.registryAccess());
        tag.put("AmmoSupplyInv", invTag);

        // Order mode extra state
        if (orderAnchorPos != null) {
            tag.putInt("OrderAnchorX", orderAnchorPos.getX());
            tag.putInt("OrderAnchorY", orderAnchorPos.getY());
            tag.putInt("OrderAnchorZ", orderAnchorPos.getZ());
        }

        // Raid move target
        if (raidMoveTargetPos != null) {
            tag.putInt("RaidMoveX", raidMoveTargetPos.getX());
            tag.putInt("RaidMoveY", raidMoveTargetPos.getY());
            tag.putInt("RaidMoveZ", raidMoveTargetPos.getZ());
        }

        // Raid/rally reached flag + merc level/kills
        tag.putBoolean("RaidMoveReached", raidReachedRaidPosition);
        tag.putInt("MercKills", getKillCount());
        tag.putInt("MercLevel", getMercLevel());
        tag.putBoolean("MercNaturalSpawned", isNaturalSpawned());

        // Persist current health so saved mercs retain damage across restarts.
        tag.putFloat("MercSavedHealth", this.getHealth());

        // Banner pathing
        tag.putInt("BannerPathStage", bannerPathStage);
        tag.putInt("BannerPathFailedRecoveries", bannerPathFailedRecoveries);
        tag.putInt("BannerPathStuckTicks", bannerPathStuckTicks);
        tag.putInt("BannerPathTeleportCooldown", bannerPathTeleportCooldown);
        if (bannerPathLastFailedCheckpointPos != null) {
            tag.putInt("BannerPathFailX", bannerPathLastFailedCheckpointPos.getX());
            tag.putInt("BannerPathFailY", bannerPathLastFailedCheckpointPos.getY());
            tag.putInt("BannerPathFailZ", bannerPathLastFailedCheckpointPos.getZ());
        }
        tag.putBoolean("MercHasReanimator", hasInstalledReanimator());
    }

    /** Restores persisted combat and ownership state from saved data. */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        if (tag.contains("MercFactionId")) {
            // Faction is restored before ammo and slot, because these setters may invoke class
            // hooks.
            setFactionId(tag.getInt("MercFactionId"));
        }

        if (tag.contains("MercAmmoPrimary")) {
            setAmmo(WeaponSlot.PRIMARY, tag.getInt("MercAmmoPrimary"));
        }
        if (tag.contains("MercAmmoSecondary")) {
            setAmmo(WeaponSlot.SECONDARY, tag.getInt("MercAmmoSecondary"));
        }

        if (tag.contains("MercWeaponSlot")) {
            int ord = tag.getInt("MercWeaponSlot");
            WeaponSlot[] vs = WeaponSlot.values();
            // Out-of-range slot ordinals are ignored and leave the default PRIMARY slot in place.
            if (ord >= 0 && ord < vs.length) {
                setActiveSlot(vs[ord]);
            }
        }

        if (tag.hasUUID("HomeBannerId")) {
            this.homeBannerId = tag.getUUID("HomeBannerId");
        } else {
            this.homeBannerId = null;
        }
        // Ownership + hire cost
        if (tag.hasUUID("MercOwner")) {
            setOwnerUUID(tag.getUUID("MercOwner"));
        } else {
            setOwnerUUID(null);
        }
        if (tag.contains("MercHireCost")) {
            entityData.set(DATA_HIRE_COST, Math.max(0, tag.getInt("MercHireCost")));
        }
        if (tag.contains("MercOrderMode")) {
            int v = tag.getInt("MercOrderMode");
            // Stored ordinals are clamped, so an out-of-range value becomes the nearest valid mode
            // instead of failing.
            v = net.minecraft.util.Mth.clamp(v, 0, OrderMode.values().length - 1);
            entityData.set(DATA_ORDER_MODE, v);
        }
        if (tag.contains("MercAggroMode")) {
            int v = tag.getInt("MercAggroMode");
            v = net.minecraft.util.Mth.clamp(v, 0, AggroMode.values().length - 1);
            entityData.set(DATA_AGGRO_MODE, v);
        }
        // Merc ammo-supply fallback inventory.
        if (tag.contains("AmmoSupplyInv", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag invTag = tag.getCompound("AmmoSupplyInv");
            NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(invTag, items, this.registryAccess());
            ammoSupplyInv.setItem(0, items.get(0));
        } else {
            ammoSupplyInv.setItem(0, ItemStack.EMPTY);
        }
        // Order mode anchor
        if (tag.contains("OrderAnchorX")) {
            int x = tag.getInt("OrderAnchorX");
            int y = tag.getInt("OrderAnchorY");
            int z = tag.getInt("OrderAnchorZ");
            orderAnchorPos = new BlockPos(x, y, z);
        } else {
            orderAnchorPos = null;
        }

        if (tag.contains("RaidMoveX")) {
            int x = tag.getInt("RaidMoveX");
            int y = tag.getInt("RaidMoveY");
            int z = tag.getInt("RaidMoveZ");
            raidMoveTargetPos = new BlockPos(x, y, z);
        } else {
            raidMoveTargetPos = null;
        }

        if (tag.contains("RaidMoveReached")) {
            this.raidReachedRaidPosition = tag.getBoolean("RaidMoveReached");
        } else {
            // Saves without this key load as already reached, the same as having no move order.
            this.raidReachedRaidPosition = true;
        }

        if (tag.contains("MercKills")) {
            int k = Math.max(0, tag.getInt("MercKills"));
            entityData.set(DATA_KILL_COUNT, k);
        }

        if (tag.contains("MercSpecialToggle")) {
            entityData.set(DATA_SPECIAL_TOGGLE, tag.getBoolean("MercSpecialToggle"));
        }

        if (tag.contains("MercLevel")) {
            // setMercLevel also rebuilds the health and speed modifiers, so it has to run before
            // saved health is clamped against max health below.
            setMercLevel(tag.getInt("MercLevel"));
        } else {
            setMercLevel(0);
        }

        if (tag.contains("MercNaturalSpawned")) {
            setNaturalSpawned(tag.getBoolean("MercNaturalSpawned"));
        } else {
            setNaturalSpawned(false);
        }

        if (tag.contains("MercSavedHealth")) {
            float hp = tag.getFloat("MercSavedHealth");
            float max = this.getMaxHealth();
            // Health is clamped to the leveled max; the check skips it if attributes are not ready
            // yet.
            if (max > 0.0F) {
                this.setHealth(Mth.clamp(hp, 0.0F, max));
            }
        }

        // Banner pathing
        bannerPathStage = Math.max(0, tag.getInt("BannerPathStage"));
        bannerPathFailedRecoveries = Math.max(0, tag.getInt("BannerPathFailedRecoveries"));
        bannerPathStuckTicks = Math.max(0, tag.getInt("BannerPathStuckTicks"));
        bannerPathTeleportCooldown = Math.max(0, tag.getInt("BannerPathTeleportCooldown"));
        if (tag.contains("BannerPathFailX") && tag.contains("BannerPathFailY") && tag.contains("BannerPathFailZ")) {
            bannerPathLastFailedCheckpointPos = new BlockPos(
                    tag.getInt("BannerPathFailX"),
                    tag.getInt("BannerPathFailY"),
                    tag.getInt("BannerPathFailZ")
            );
        } else {
            bannerPathLastFailedCheckpointPos = null;
        }
        // A missing key reads as false, so older saves load without a Reanimator.
        this.setInstalledReanimator(tag.getBoolean("MercHasReanimator"));
    }

    /* =========================
     * Raid move target
     * ========================= */
    private boolean raidReachedRaidPosition = true;

    public boolean hasRaidMoveTarget() {
        return this.raidMoveTargetPos != null;
    }

    /**
     * Base responsibility:
     * - Store the last block position selected by Raid Banner for this merc group.
     * - Position visualization and pathing logic are implemented in subclasses.
     */
    @Nullable
    public BlockPos getRaidMoveTargetPos() {
        return this.raidMoveTargetPos;
    }

    /**
     * Assigns the next Raid Banner destination for this merc group.
     *
     * @param pos world block position selected by the player, or {@code null} to clear.
     */
    public void setRaidMoveTargetPos(@Nullable BlockPos pos) {
        // A non-null order clears the reached flag, while null counts as already reached.
        this.raidMoveTargetPos = pos == null ? null : pos.immutable();
        this.raidReachedRaidPosition = pos == null; // no move order means already "reached"
    }

    /**
     * Clears pending movement orders for scenarios such as owner death.
     */
    public void clearRaidMoveTargetPos() {
        this.raidMoveTargetPos = null;
        this.raidReachedRaidPosition = true;
    }

    public boolean hasReachedRaidPosition() {
        return this.raidReachedRaidPosition;
    }

    public void setReachedRaidPosition(boolean reached) {
        this.raidReachedRaidPosition = reached;
    }

    /* ====================================================================================================
     * =========================
     * Merc Order + Hire Cost (game mechanic)
     * =========================
     * - Order mode changes movement behavior (hold/patrol/follow).
     * - Aggro mode changes auto-targeting behavior.
     * - Hire cost is a one-time emerald payment used for dismiss refunds.
     */
    public enum OrderMode { HOLD, PATROL, FOLLOW }

    public enum AggroMode { AGGRESSIVE, NEUTRAL, PASSIVE }

    public OrderMode getOrderMode() {
        int i = net.minecraft.util.Mth.clamp(entityData.get(DATA_ORDER_MODE), 0, OrderMode.values().length - 1);
        return OrderMode.values()[i];
    }

    public void setOrderMode(OrderMode mode) {
        if (mode == null) mode = OrderMode.FOLLOW;
        OrderMode prev = getOrderMode();
        entityData.set(DATA_ORDER_MODE, mode.ordinal());
        // Side effects run only on the server and only on an actual change, so setting the same
        // mode again keeps the existing anchor.
        if (!level().isClientSide && prev != mode) {
            onOrderModeChanged(prev, mode);
        }
    }

    /**
     * Shared order-mode side effects.
     *
     * Purpose:
     * - Switching to HOLD/PATROL guarantees an anchor exists immediately.
     * - Switching to FOLLOW clears stale anchor data.
     * - Switching modes always stops current movement so the new behavior starts clean.
     *
     * Why It Needs To Be Centralized: keyboard cycling, GUI actions, and future
     * commands should not duplicate the same anchor/navigation cleanup rules.
     *
     * Override Behavior: classes with special movement rules may extend this, but
     * base callers should still rely on it for mode-transition bookkeeping.
     */
    protected void onOrderModeChanged(OrderMode prev, OrderMode now) {
        if (now == OrderMode.HOLD || now == OrderMode.PATROL) {
            // Automatically establish a fixed order position so HOLD/PATROL logic has reference coordinates.
            setOrderAnchorPos(blockPosition());
        } else if (now == OrderMode.FOLLOW) {
            // FOLLOW no longer uses a stored anchor position.
            clearOrderAnchorPos();
        }

        // Stop current navigation so new orders take effect immediately instead of continuing old paths.
        getNavigation().stop();
    }

    public void cycleOrderMode() {
        // Cycling follows enum order HOLD → PATROL → FOLLOW and then wraps back to HOLD.
        int i = (getOrderMode().ordinal() + 1) % OrderMode.values().length;
        setOrderMode(OrderMode.values()[i]);
    }

    public AggroMode getAggroMode() {
        int i = net.minecraft.util.Mth.clamp(entityData.get(DATA_AGGRO_MODE), 0, AggroMode.values().length - 1);
        return AggroMode.values()[i];
    }

    public void setAggroMode(AggroMode mode) {
        if (mode == null) mode = AggroMode.NEUTRAL;
        AggroMode prev = getAggroMode();
        entityData.set(DATA_AGGRO_MODE, mode.ordinal());
        // The target is cleared only when the mode actually changes on the server.
        if (!level().isClientSide && prev != mode) {
            // Avoid leftover targets when switching modes.
            this.setTarget(null);
        }
    }

    /* =========================
     * Order Anchor (HOLD / PATROL)
     * =========================
     * Used by order AI to keep a fixed anchor in world space.
     */

    @Nullable
    private BlockPos orderAnchorPos;

    @Nullable
    public BlockPos getOrderAnchorPos() { return orderAnchorPos; }
    public void setOrderAnchorPos(@Nullable BlockPos pos) { orderAnchorPos = (pos == null) ? null : pos.immutable(); }
    public void clearOrderAnchorPos() { orderAnchorPos = null; }

    /**
     * Convenience helper for manual HOLD/PATROL workflows.
     *
     * It only writes an anchor when none exists yet so re-issuing the same mode
     * does not silently relocate the original post.
     */
    public void ensureOrderAnchorHere() {
        if (level().isClientSide) return;
        if (orderAnchorPos == null) setOrderAnchorPos(blockPosition());
    }

    /**
     * Base no-op for "move to block" order mechanics.
     * (Kept as hook to avoid forcing navigation implementation on all mercs.)
     */
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
    }

    /* =========================
     * Hire cost / ownership
     * ========================= */
    @Override
    @Nullable
    public java.util.UUID getOwnerUUID() {
        return entityData.get(DATA_OWNER_UUID).orElse(null);
    }

    public void setOwnerUUID(@Nullable java.util.UUID id) {
        // Ownership only changes on the server; calls on the client are ignored and the synced
        // value arrives from the server.
        if (!level().isClientSide) {
            // Reset move intent whenever ownership changes so follow resumes predictably.
            this.setReachedRaidPosition(true);
            entityData.set(DATA_OWNER_UUID, java.util.Optional.ofNullable(id));
        }
    }

    /**
     * Single-place hire/dismiss rule used by GUI and targeting code.
     *
     * Some entities still exist in the merc class family but are not meant
     * to behave like normal hirable combat mercs (banners, sentries, dispensers, teleporters).
     */
    public boolean canBeHired() {
        // Special mercs are not hireable (banner/sentry/dispenser/teleporter).
        return !(this instanceof AbstractTeamBannerEntity)
                && !(this instanceof AbstractSentryEntity)
                && !(this instanceof AbstractDispenserEntity)
                && !(this instanceof AbstractTeleporterEntity);
    }

    /**
     * Resolves the configured hire-payment item.
     *
     * Invalid or missing config values intentionally fall back to EMERALD_BLOCK so
     * the merc still has a usable economy loop instead of becoming impossible to hire.
     */
    public net.minecraft.world.item.Item hireItem() {
        String s = ModCommonConfig.COMMON.general.hireItem.get();
        // Blank, unparsable or unregistered ids all fall back to EMERALD_BLOCK.
        if (s == null || s.isBlank()) return Items.EMERALD_BLOCK;
        ResourceLocation id = ResourceLocation.tryParse(s.trim());
        if (id == null) return Items.EMERALD_BLOCK;
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(id);
        // 'get' returns AIR when missing
        if (item == Items.AIR) return Items.EMERALD_BLOCK;

        return item;
    }

    /** Hire cost for this spawned merc (0 if unhired / unknown). */
    public int getHireCost() {
        return Math.max(0, entityData.get(DATA_HIRE_COST));
    }

    /**
     * Server-side lazy init for hire cost.
     *
     * Note: we roll once and persist; no rerolls per tick.
     */
    public void ensureHireCostInitialized() {
        if (level().isClientSide) return;
        if (!canBeHired()) return;

        // Already set
        if (this.getHireCost() > 0) return;

        // Read config range
        int min = net.minecraft.util.Mth.clamp(ModCommonConfig.COMMON.general.hireCostMin.get(), 1, 64);
        int max = net.minecraft.util.Mth.clamp(ModCommonConfig.COMMON.general.hireCostMax.get(), 1, 64);
        // Bounds set in reverse order in the config are swapped, so nextInt always gets min <=
        // max. Both are already clamped to 1..64.
        if (min > max) { int t = min; min = max; max = t; }

        int cost = net.minecraft.util.Mth.nextInt(this.getRandom(), min, max);
        entityData.set(DATA_HIRE_COST, cost);
    }

    /**
     * On death: drop 20-40% of the hire cost in the hire item.
     *
     * Only applies to hired mercs.
     */
    public int getDeathHireItemDropCount() {
        int cost = getHireCost();
        if (cost <= 0) return 0;
        float pct = net.minecraft.util.Mth.nextFloat(this.getRandom(), 0.20F, 0.40F);
        // The drop is floored. A cost of 10 at 30 percent drops 3 items; any cost of 2 or less
        // drops nothing, since 40 percent of 2 is only 0.8.
        return net.minecraft.util.Mth.floor(cost * pct);
    }

    /**
     * On dismiss: refund 50% of the hire cost to the player.
     *
     * Only applies to hired mercs.
     */
    public int getDismissHireItemRefundCount() {
        int cost = getHireCost();
        if (cost <= 0) return 0;
        // Integer division rounds down, so a cost of 5 refunds 2 and a cost of 1 refunds nothing.
        return cost / 2;
    }

    /**
     * Drop refund on server-side death when the mob-loot rule allows drops.
     *
     * Hired-only so world mercs do not invent inventory rewards from nothing.
     */
    public void dropHireItemRefundOnDeath() {
        if (level().isClientSide) return;
        if (!this.isHired()) return;
        if (!this.level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;

        int count = getDeathHireItemDropCount();
        if (count <= 0) return;
        net.minecraft.world.item.Item item = hireItem();
        if (item == Items.AIR) return;
        this.spawnAtLocation(new ItemStack(item, count));
    }

    /**
     * Refund dismissed-hire payment directly to the player inventory when possible.
     *
     * If the inventory is full, the item is dropped at the player as a safe fallback.
     */
    public void refundHireItemTo(Player player) {
        if (level().isClientSide) return;
        if (player == null) return;
        int count = getDismissHireItemRefundCount();
        if (count <= 0) return;
        net.minecraft.world.item.Item item = hireItem();
        if (item == Items.AIR) return;

        ItemStack st = new ItemStack(item, count);
        // Inventory.add may take only part of the stack; whatever is left in st is dropped at the
        // player.
        if (!player.getInventory().add(st)) {
            player.drop(st, false);
        }
    }

    /** Resolves the currently loaded owner entity for ally checks and event filtering. */
    @Override
    public LivingEntity getOwner() {
        java.util.UUID id = getOwnerUUID();
        if (id == null) return null;
        if (level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(id);
            return (entity instanceof LivingEntity living) ? living : null;
        }
        return null;
    }

    public boolean isHired() {
        return getOwnerUUID() != null;
    }

    public boolean isHiredBy(Player p) {
        java.util.UUID id = getOwnerUUID();
        return id != null && p != null && id.equals(p.getUUID());
    }

    /**
     * Main interaction entry.
     *
     * This method intentionally treats interaction as a priority chain because the
     * same mob-interact hook is used for very different outcomes:
     * 1) Installing a Reanimator held in the used hand
     * 2) Toggling a team-tablet mark from a tablet in either hand
     * 3) Opening the shared merc base menu for a same-team player (without SHIFT)
     */
    @Override
    @NotNull
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Reanimator use beats the tablet, which beats the menu; the first handler that returns a
        // result ends the chain.
        InteractionResult reanimatorResult = tryHandleReanimatorInteraction(player, hand);
        if (reanimatorResult != null) {
            return reanimatorResult;
        }

        InteractionResult tabletResult = tryHandleTabletInteraction(player);
        if (tabletResult != null) {
            return tabletResult;
        }

        // If SHIFT is held, default interaction (e.g. mounting passengers) should remain available.
        InteractionResult menuResult = tryOpenMercMenu(player);
        if (menuResult != null) {
            return menuResult;
        }

        return super.mobInteract(player, hand);
    }

    /** Handles Reanimator installation interaction with charge/team/hire validation. */
    @Nullable
    private InteractionResult tryHandleReanimatorInteraction(Player player, InteractionHand hand) {
        ItemStack usedStack = player.getItemInHand(hand);
        if (!(usedStack.getItem() instanceof ReanimatorItem)) return null;

        // Reject empty/uncharged reanimators using one shared validation gate.
        if (!ReanimatorItem.isCharged(usedStack, this.level())) {
            return failReanimatorInteraction(player);
        }

        // Install-side path: only the owning player can install on their own hired merc.
        if (!this.isHiredBy(player)) {
            return failReanimatorInteraction(player);
        }

        // Team-gated install: only players sharing the entity's team can install.
        Tf2Team playerTeam = Tf2Teams.getTeam(player);
        Tf2Team mercTeam = Tf2Teams.getTeam(this);
        // A player with no team can never install, even on a merc that shares their NONE team.
        if (playerTeam == Tf2Team.NONE || playerTeam != mercTeam) {
            return failReanimatorInteraction(player);
        }

        // Installation is one-shot.
        if (!canInstallReanimator()) {
            return failReanimatorInteraction(player);
        }

        if (this.level().isClientSide) return InteractionResult.SUCCESS;

        // Consume one reanimator from the used stack.
        this.setInstalledReanimator(true);
        if (!player.getAbilities().instabuild) {
            usedStack.shrink(1);
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.8F, 1.0F);
        return InteractionResult.CONSUME;
    }

    /** Handles teammate-tablet marking interaction when a tablet is present in either hand. */
    @Nullable
    private InteractionResult tryHandleTabletInteraction(Player player) {
        ItemStack tablet = ItemStack.EMPTY;
        if (player.getMainHandItem().getItem() instanceof TeamTabletItem) {
            tablet = player.getMainHandItem();
        } else if (player.getOffhandItem().getItem() instanceof TeamTabletItem) {
            tablet = player.getOffhandItem();
        }

        // With shift held, tablet handling is skipped so that the later steps can run.
        if (tablet.isEmpty() || player.isShiftKeyDown()) return null;
        if (this instanceof AbstractSentryEntity || this instanceof AbstractDispenserEntity
                || this instanceof AbstractTeamBannerEntity || this instanceof AbstractTeleporterEntity
                || this instanceof ReanimatorEntity) return InteractionResult.PASS;

        // Tablet marks are only relevant for allies that are actively hired by the player.
        if (!this.isAlive() || !this.isHiredBy(player) || Tf2Teams.getTeam(player) == Tf2Team.NONE) {
            return InteractionResult.PASS;
        }
        // On the client only the click sound is predicted; the selection itself changes on the
        // server.
        if (this.level().isClientSide) {
            boolean wasSelected = TeamTabletSelectionData.contains(tablet, this.getUUID());
            // Client predicts the toggle sound; server remains authoritative for actual state.
            player.playSound(wasSelected ? SoundEvents.STONE_BUTTON_CLICK_OFF : SoundEvents.STONE_BUTTON_CLICK_ON,
                    0.8F, wasSelected ? 1.45F : 1.60F);
            return InteractionResult.sidedSuccess(true);
        }
        boolean nowSelected = TeamTabletSelectionData.toggle(tablet, this.getUUID(), this.getName().getString());
        player.getInventory().setChanged();
        this.level().playSound(null, player.blockPosition(),
                nowSelected ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                SoundSource.PLAYERS, 0.8F, nowSelected ? 1.60F : 1.45F);
        return InteractionResult.CONSUME;
    }

    /** Attempts to open the shared merc base menu for same-team players. */
    @Nullable
    private InteractionResult tryOpenMercMenu(Player player) {
        if (this instanceof AbstractTeamBannerEntity || this instanceof AbstractSentryEntity
                || this instanceof AbstractDispenserEntity || this instanceof AbstractTeleporterEntity
                || this instanceof ReanimatorEntity) return null;

        // Team gate: only same-team players can open merc GUI/commands.
        Tf2Team playerTeam = Tf2Teams.getTeam(player);
        Tf2Team mercTeam = Tf2Team.fromId(getFactionId());
        // The menu uses the synced faction id rather than Tf2Teams.getTeam(this), so the check
        // also works on the client.
        if (player.isShiftKeyDown() || playerTeam == Tf2Team.NONE || playerTeam != mercTeam) return null;

        if (this.level().isClientSide) return InteractionResult.sidedSuccess(true);

        if (player instanceof ServerPlayer serverPlayer) {
            // Stop using item before opening menu so first-click behavior is predictable.
            player.stopUsingItem();

            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new MercBaseMenu(id, inv, this),
                    this.getDisplayName()
            ), buf -> buf.writeVarInt(this.getId()));
            return InteractionResult.CONSUME;
        }
        return null;
    }

    /** Unified invalid-interaction feedback for reanimator misuse paths. */
    private InteractionResult failReanimatorInteraction(Player player) {
        if (!this.level().isClientSide) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.9F, 0.5F);
        }
        return InteractionResult.FAIL;
    }

    // ===== Special toggle (per-class, optional) =====

    /**
     * Generic per-merc toggle used by class-specific one-key specials.
     */
    public boolean isSpecialToggleOn() {
        return entityData.get(DATA_SPECIAL_TOGGLE);
    }

    public void setSpecialToggleOn(boolean on) {
        entityData.set(DATA_SPECIAL_TOGGLE, on);
    }

    public void toggleSpecialToggle() {
        setSpecialToggleOn(!isSpecialToggleOn());
    }

    /**
     * Single-slot inventory holding ammo-supply items for this merc.
     *
     * Shared rule:
     * - If EITHER primary or secondary ammo is 0, one item is consumed and the missing
     *   slot is refilled to max.
     */
    private final SimpleContainer ammoSupplyInv = new SimpleContainer(1);

    /** Cooldown to avoid scanning inventory every tick (0 = scan immediately). */
    private int ammoSupplyCheckCooldown = 0;

    public Container getAmmoSupplyInv() {
        return ammoSupplyInv;
    }

    /* =========================
     * Forced Targets (player tool)
     * =========================
     * Server-side TTL list so mercs keep explicitly marked enemies for a period of time.
     */
    private static final int FORCED_TARGET_TTL_TICKS = 20 * 60; // 60s

    private static final int FORCED_TARGET_MAX = 8;

    /**
     * Base responsibility:
     * - Hook returning the ammo-supply item this merc accepts.
     */
    public Item ammoSupplyItem() {
        return ModItems.AMMO_BOX.get();
    }

    /**
     * Base responsibility:
     * - Drop the ammo-supply inventory contents on death.
     */
    protected void dropAmmoSupplyOnDeath() {
        if (this.level().isClientSide) return;
        Containers.dropContents(this.level(), this.blockPosition(), ammoSupplyInv);
        ammoSupplyInv.setItem(0, ItemStack.EMPTY);
    }

    /**
     * Determines whether a supply item should be consumed even when no ammo slot is empty.
     *
     * This is a class hook because only some classes have extra consumption
     * rules, but the shared scheduler/scan logic still belongs in MercEntity.
     */
    protected boolean wantsAmmoSupplyConsume(ItemStack supplyStack) { return false; }

    /**
     * Callback after a supply item has been accepted and consumed.
     */
    protected void onAmmoSupplyConsumed(ItemStack supplyStack) {}

    /**
     * Base responsibility:
     * - If either ammo slot is 0, consume one supply item and fill that slot to max.
     */
    protected void tickAmmoSupplyRefill() {
        if (level().isClientSide) return;
        if (!this.isAlive()) return;

        // Throttle scanning so we don't check inventory every tick.
        if (ammoSupplyCheckCooldown > 0) {
            ammoSupplyCheckCooldown--;
            return;
        }
        // A scan runs at most once every 11 ticks: the tick that scans plus 10 ticks of countdown.
        ammoSupplyCheckCooldown = 10; // rescan every 10 ticks (0.5s)

        ItemStack stack = ammoSupplyInv.getItem(0);
        if (stack.isEmpty()) return;
        if (!stack.is(ammoSupplyItem())) return;

        int maxP = this.maxAmmo(WeaponSlot.PRIMARY);
        int maxS = this.maxAmmo(WeaponSlot.SECONDARY);
        int curP = this.getAmmo(WeaponSlot.PRIMARY);
        int curS = this.getAmmo(WeaponSlot.SECONDARY);

        // Slots with a max of 0 are never treated as needing a refill, so classes without a
        // secondary weapon do not burn supply on it.
        boolean needAmmoP = (maxP > 0 && curP <= 0);
        boolean needAmmoS = (maxS > 0 && curS <= 0);
        boolean extraNeed = wantsAmmoSupplyConsume(stack);

        // Only consume if something is actually needed.
        if (!needAmmoP && !needAmmoS && !extraNeed) return;

        // Consume exactly 1 item: prefer refilling PRIMARY first, then SECONDARY.
        if (needAmmoP) {
            consumeOneSupplyAndRefill(WeaponSlot.PRIMARY, maxP, stack);
        } else if (needAmmoS) {
            consumeOneSupplyAndRefill(WeaponSlot.SECONDARY, maxS, stack);
        } else {
            // Only the class-specific extra consume is needed.
            consumeOneSupplyOnly(stack);
        }
    }

    /**
     * Safe 1-item consume (shrinks inventory slot 0 and calls hook).
     */
    protected void consumeOneSupplyOnly(ItemStack supplyStack) {
        if (supplyStack.isEmpty()) return;
        if (!supplyStack.is(ammoSupplyItem())) return;

        supplyStack.shrink(1);
        // The slot is written back explicitly so that the container sees the change and an emptied
        // stack becomes the empty stack.
        ammoSupplyInv.setItem(0, supplyStack.isEmpty() ? ItemStack.EMPTY : supplyStack);

        onAmmoSupplyConsumed(supplyStack);
    }

    /**
     * Safe 1-item consume + refill one ammo slot (shrinks inventory slot 0 and calls hook).
     */
    protected void consumeOneSupplyAndRefill(WeaponSlot slot, int max, ItemStack supplyStack) {
        if (max <= 0) return;
        if (supplyStack.isEmpty()) return;
        if (!supplyStack.is(ammoSupplyItem())) return;

        supplyStack.shrink(1);
        ammoSupplyInv.setItem(0, supplyStack.isEmpty() ? ItemStack.EMPTY : supplyStack);

        setAmmo(slot, max);
        onAmmoSupplyConsumed(supplyStack);
    }

    /* =========================
     * Merc Kill Count
     * ========================= */
    public int getKillCount() {
        return Math.max(0, entityData.get(DATA_KILL_COUNT));
    }

    /**
     * Credits a kill to this hired merc (and for sentries, through owner credit target).
     *
     * Why It Needs To Be Centralized: progression/advancement should be consistent
     * regardless of direct hit, hitscan, projectile, or fallback owner credit.
     */
    protected void incrementKillCount() {
        if (level().isClientSide) return;
        // Kill credit goes to the merc chosen by getKillCountCreditTarget, which for an unhired
        // sentry is its hired, living owner merc.
        MercEntity credited = getKillCountCreditTarget();
        if (credited == null) return;
        credited.incrementOwnKillCount();
    }

    protected void incrementOwnKillCount() {
        if (level().isClientSide) return;
        // Only hired mercs gain kills, and the advancement trigger fires only while the owner is
        // online in this level.
        if (!this.isHired()) return;
        int newKills = getKillCount() + 1;
        entityData.set(DATA_KILL_COUNT, newKills);

        if (level() instanceof ServerLevel serverLevel) {
            java.util.UUID ownerId = this.getOwnerUUID();
            if (ownerId != null) {
                // getPlayerByUUID returns any player in the level; on a ServerLevel these are
                // server players, so the cast holds.
                ServerPlayer player = (ServerPlayer) serverLevel.getPlayerByUUID(ownerId);
                if (player != null) {
                    ModCriteriaTriggers.MERC_KILL_COUNT.get().trigger(player, newKills);
                }
            }
        }
    }

    /**
     * Resolves which merc (if any) should receive kill-count credit for this entity's kill.
     *
     * Hired mercs credit themselves. Sentries route credit to their owning merc
     * when that owner is alive and hired.
     */
    @Nullable
    protected MercEntity getKillCountCreditTarget() {
        if (this.isHired()) return this;
        if (this instanceof AbstractSentryEntity sentry) {
            MercEntity owner = sentry.getMercOwnerServer();
            if (owner != null && owner.isAlive() && owner.isHired()) {
                return owner;
            }
        }
        return null;
    }

    // ===== Forced targets (soft priority) =====
    /** Soft-priority TTL list used when a player wants mercs to prioritize specific enemies. */
    private final LinkedHashMap<UUID, Integer> forcedTargetsTtl = new LinkedHashMap<>();

    public void addForcedTarget(LivingEntity target) {
        if (level().isClientSide) return;

        if (target == null || !target.isAlive()) return;
        UUID id = target.getUUID();

        // Re-marking a target removes it first, so it moves to the end of the insertion order and
        // gets a fresh TTL.
        if (forcedTargetsTtl.containsKey(id)) {
            // refresh ordering
            forcedTargetsTtl.remove(id);
        } else if (forcedTargetsTtl.size() >= FORCED_TARGET_MAX) {
            // remove oldest
            var it = forcedTargetsTtl.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        forcedTargetsTtl.put(id, FORCED_TARGET_TTL_TICKS);
    }

    /**
     * Checks whether a player-marked forced target is still active.
     *
     * Why It Needs To Be Centralized: live fire/aim logic must share the same forced-
     * target priority rules instead of each class comparing against random entity ids.
     */
    public boolean isForcedTarget(LivingEntity target) {
        if (target == null) return false;
        return forcedTargetsTtl.containsKey(target.getUUID());
    }

    public void clearForcedTargets() {
        if (level().isClientSide) return;
        forcedTargetsTtl.clear();
    }

    /**
     * Decays and validates the forced-target TTL list on the server.
     *
     * Why It Needs To Be Centralized: forced-target priority must expire and clean up
     * uniformly for every merc type, including classes that do not override combat AI.
     */
    private void tickForcedTargets() {
        if (level().isClientSide) return;
        if (forcedTargetsTtl.isEmpty()) return;

        if (level() instanceof ServerLevel sl) {
            var it = forcedTargetsTtl.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                int ttl = e.getValue() - 1;
                // The TTL is decremented before being checked, so an entry lasts 1200 ticks and is
                // removed on the tick its TTL reaches zero.
                if (ttl <= 0) {
                    it.remove();
                    continue;
                }
                e.setValue(ttl);

                Entity ent = sl.getEntity(e.getKey());
                // Unloaded, dead or non-living entries are dropped at once instead of waiting for
                // their TTL to expire.
                if (!(ent instanceof LivingEntity le) || !le.isAlive()) {
                    it.remove();
                }
            }
        }
    }

    /* =========================
     * Merc Leveling (game mechanic)
     * =========================
     * Hired mercs can be upgraded with player XP.
     *
     * Approach:
     * - Each level multiplies: Health, Move speed, Damage.
     * - Level is capped at MAX_MERC_LEVEL.
     * - XP cost increases per level in a geometric fashion.
     */

    /** Merc max level (0..8). Level 0 = base. */
    public static final int MAX_MERC_LEVEL = 8;

    private static final ResourceLocation LEVEL_HP_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "merc_level_hp");

    private static final ResourceLocation LEVEL_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "merc_level_speed");

    public boolean isLevelingEnabled() {
        return ModCommonConfig.COMMON.general.mercLevelingEnabled.get();
    }

    public int getMercLevel() {
        return net.minecraft.util.Mth.clamp(entityData.get(DATA_LEVEL), 0, MAX_MERC_LEVEL);
    }

    public void setMercLevel(int level) {
        int v = net.minecraft.util.Mth.clamp(level, 0, MAX_MERC_LEVEL);
        entityData.set(DATA_LEVEL, v);
        if (!this.level().isClientSide) {
            applyLevelAttributeModifiersServer();
        }
    }

    public boolean isMaxLevel() {
        return getMercLevel() >= MAX_MERC_LEVEL;
    }

    /**
     * XP required to go from current level -> next level.
     *
     * Returns -1 if no further upgrades are possible (disabled or max level).
     */
    public int getNextLevelCostXp() {
        if (!isLevelingEnabled()) return -1;

        int lvl = getMercLevel();
        if (lvl >= MAX_MERC_LEVEL) return -1;

        int base = Math.max(0, ModCommonConfig.COMMON.general.mercLevelXpBase.get());
        // The multiplier is floored at 1.0, so level costs never shrink from one level to the
        // next.
        double mult = Math.max(1.0, ModCommonConfig.COMMON.general.mercLevelXpMult.get());

        // base * mult^level
        double cost = base;
        for (int i = 0; i < lvl; i++) {
            cost *= mult;
        }

        if (cost <= 0) return 0;
        // Large multipliers at high levels are capped at Integer.MAX_VALUE instead of overflowing
        // when cast to int.
        if (cost > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(cost + 0.5D);
    }

    public double getLevelHealthMultiplier() {
        if (!isLevelingEnabled()) return 1.0D;
        double m = ModCommonConfig.COMMON.general.mercLevelHealthMult.get();
        int lvl = getMercLevel();
        // The per-level multiplier compounds: 1.1 at level 3 gives 1.331x. Values below 1 are
        // raised to 1, so levelling never weakens a merc.
        return Math.pow(Math.max(1.0D, m), lvl);
    }

    public double getLevelSpeedMultiplier() {
        if (!isLevelingEnabled()) return 1.0D;
        double m = ModCommonConfig.COMMON.general.mercLevelSpeedMult.get();
        int lvl = getMercLevel();
        return Math.pow(Math.max(1.0D, m), lvl);
    }

    public double getLevelDamageMultiplier() {
        if (!isLevelingEnabled()) return 1.0D;
        double m = ModCommonConfig.COMMON.general.mercLevelDamageMult.get();
        int lvl = getMercLevel();
        return Math.pow(Math.max(1.0D, m), lvl);
    }

    public boolean canUpgradeWith(Player player) {
        if (level().isClientSide) return false;
        if (!isLevelingEnabled()) return false;
        if (player == null) return false;
        if (!isAlive()) return false;
        if (isMaxLevel()) return false;

        java.util.UUID owner = getOwnerUUID();
        if (owner == null || !owner.equals(player.getUUID())) return false;

        int cost = getNextLevelCostXp();
        if (cost < 0) return false;

        return getPlayerTotalXp(player) >= cost;
    }

    /**
     * Consumes XP and levels the merc up if possible.
     */
    public boolean tryUpgradeWith(Player player) {
        if (!canUpgradeWith(player)) return false;

        int cost = getNextLevelCostXp();
        int have = getPlayerTotalXp(player);
        // Total XP is read again here, right before it is spent, rather than relying only on the
        // check inside canUpgradeWith.
        if (have < cost) return false;

        if (cost > 0) {
            setPlayerTotalXp(player, have - cost);
        }

        setMercLevel(getMercLevel() + 1);

        // Refresh health to the new max on upgrade.
        float newMax = this.getMaxHealth();
        if (newMax > 0.0F) {
            this.setHealth(newMax);
        }
        return true;
    }

    /**
     * Applies attribute multipliers based on the current merc level.
     * Stored as transient modifiers so NBT doesn't get polluted.
     */
    private void applyLevelAttributeModifiersServer() {
        if (level().isClientSide) return;

        double hpMult = getLevelHealthMultiplier();
        double spdMult = getLevelSpeedMultiplier();

        // Health
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.removeModifier(LEVEL_HP_ID);
            // ADD_MULTIPLIED_BASE adds amount × base, so a 1.331x multiplier is stored as +0.331.
            // The old modifier is removed first so repeated calls never stack.
            double amt = (hpMult - 1.0D);
            if (amt != 0.0D) {
                hp.addTransientModifier(new AttributeModifier(LEVEL_HP_ID, amt, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }

        // Speed
        AttributeInstance sp = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (sp != null) {
            sp.removeModifier(LEVEL_SPEED_ID);
            double amt = (spdMult - 1.0D);
            if (amt != 0.0D) {
                sp.addTransientModifier(new AttributeModifier(LEVEL_SPEED_ID, amt, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    // Occasionally re-apply in case other systems override attributes.
    private int levelModReapplyCd = 0;

    private void tickReapplyLevelMods() {
        if (level().isClientSide) return;
        if (levelModReapplyCd > 0) {
            levelModReapplyCd--;
            return;
        }
        // The level modifiers are rebuilt every 40 ticks, because transient modifiers are not
        // saved and other systems may replace them.
        levelModReapplyCd = 40; // ~2 seconds
        applyLevelAttributeModifiersServer();
    }

    /* =========================
     * Player XP helpers
     * ========================= */

    public static int getPlayerTotalXp(Player p) {
        // Prefer the shared utility to keep mercs and sentries consistent.
        return MercLevelingUtil.getPlayerTotalXp(p);
    }

    public static void setPlayerTotalXp(Player p, int total) {
        MercLevelingUtil.setPlayerTotalXp(p, total);
    }

    /* =========================
     * Shared Reanimator state
     * ========================= */

    /**
     * Whether a Reanimator has been installed onto this hired merc.
     *
     * Purpose:
     * - Keeps installation persistent and synced from one spot instead of class-by-class tags.
     */
    public boolean hasInstalledReanimator() {
        return this.entityData.get(DATA_HAS_REANIMATOR);
    }

    public void setInstalledReanimator(boolean value) {
        this.entityData.set(DATA_HAS_REANIMATOR, value);
    }

    /**
     * Shared install eligibility: hirable, alive, hired and not yet installed.
     */
    public boolean canInstallReanimator() {
        return this.canBeHired() && this.isAlive() && this.isHired() && !this.hasInstalledReanimator();
    }

    /* =========================
     * Kazotsky dance state
     * ========================= */

    /** Server-side cooldown before the Kazotsky dance may be used again. */
    private int kazotskyCooldownTicks = 0;

    public int getKazotskyCooldownTicks() {
        return kazotskyCooldownTicks;
    }

    public void setKazotskyCooldownTicks(int ticks) {
        if (level().isClientSide) return;
        // The Kazotsky cooldown only ever extends: a shorter request leaves the longer remaining
        // time in place.
        this.kazotskyCooldownTicks = Math.max(this.kazotskyCooldownTicks, Math.max(0, ticks));
    }

    public boolean isKazotskyDancing() {
        return this.entityData.get(DATA_KAZOTSKY_DANCING);
    }

    public void setKazotskyDancing(boolean on) {
        if (!level().isClientSide) {
            this.entityData.set(DATA_KAZOTSKY_DANCING, on);
        }
    }

    /* =========================
     * Shared tick flow
     * ========================= */
    private static final int PASSIVE_REGEN_INTERVAL_TICKS = 20 * 10;

    @Override
    public void tick() {
        super.tick();

        // Counters and the weapon controller run every tick; the controller returns early on the
        // client.
        tickSharedCounters();
        tickWeaponController();
        updateBarrelSpin();
        applyMovementSlowdown();

        if (!this.level().isClientSide) {
            tickServerState();
        }

        // Spy/combat arbiter bookkeeping (used to start share-ignore windows)
        if (shareIgnoreTicks > 0) shareIgnoreTicks--;
        if (aimRearmTicks > 0) aimRearmTicks--;

        LivingEntity t = getTarget();
        boolean nowValid = (t != null && isValidCombatTarget(t));
        // When combat ends start a share-ignore window so stale/invalid shares are ignored
        if (hadValidTargetLastTick && !nowValid) {
            // When the previous tick had a valid target and this one does not, a 60-tick
            // share-ignore window starts once, on the edge only.
            startShareIgnore(60); // ~3s
            onEnterShareIgnoreWindow();
        }
        hadValidTargetLastTick = nowValid;
    }

    /**
     * Shared counters are decremented in compact helper buckets instead of a long
     * one-off list so each cooldown family still has a clear scope.
     */
    private void tickSharedCounters() {
        if (voIncomingCooldown > 0) voIncomingCooldown--;
        if (voHelpCooldown > 0) voHelpCooldown--;
        if (helpAfterIncomingDelayTicks > 0) helpAfterIncomingDelayTicks--;
        if (medicCallRecentTicks > 0) medicCallRecentTicks--;
        if (helpCallRecentTicks > 0) helpCallRecentTicks--;
        if (hurtSoundCooldown > 0) hurtSoundCooldown--;
    }

    private void tickServerState() {
        tickCrits();
        tickCritVisual();
        tickForcedTargets();
        ensureHireCostInitialized();
        tickRallyApproach();
        tickMercRegeneration();
        tickAmmoSupplyRefill();
        tickReapplyLevelMods();
        tickKazotskyDanceVoice();
        tickPredictiveTargetTracking();
        tickSyncedVisualTimers();
        tickUberAndHealingState();
        tickServerCounters();
    }

    private void tickSyncedVisualTimers() {
        int armKick = entityData.get(DATA_ARM_KICK);
        if (armKick > 0) entityData.set(DATA_ARM_KICK, armKick - 1);

        int shotFlash = entityData.get(DATA_SHOT_FLASH);
        if (shotFlash > 0) entityData.set(DATA_SHOT_FLASH, shotFlash - 1);

        int shootAnim = entityData.get(DATA_SHOOT_ANIM);
        if (shootAnim > 0) entityData.set(DATA_SHOOT_ANIM, shootAnim - 1);
    }

    private void tickUberAndHealingState() {
        boolean uberNow = this.hasEffect(ModEffects.UBER);
        // The flag is written only on change to avoid needless sync updates.
        if (uberNow != entityData.get(DATA_UBER_ACTIVE)) {
            entityData.set(DATA_UBER_ACTIVE, uberNow);
        }

        // Clear beingHealed flag when ttl expires
        if (beingHealedTtl > 0) {
            beingHealedTtl--;
            // The healed flag clears 6 ticks after the last markHealedNow call.
            if (beingHealedTtl == 0 && entityData.get(DATA_BEING_HEALED)) {
                entityData.set(DATA_BEING_HEALED, false);
            }
        }
    }

    private int passiveRegenTicker = 0;

    private void tickMercRegeneration() {
        if (this.isAlive() && this.isHired() && this.getTarget() == null &&
                !(this instanceof AbstractMedicEntity) && !(this instanceof RobotMercEntity) &&
                !(this instanceof AbstractSentryEntity) && !(this instanceof AbstractDispenserEntity) &&
                !(this instanceof AbstractTeleporterEntity)) {

            if (this.getHealth() < this.getMaxHealth()) {
                passiveRegenTicker++;
                // At 200 ticks per heal point, a hired idle merc regains 1 HP every 10 seconds;
                // the counter resets on taking a target or reaching full health.
                if (passiveRegenTicker >= PASSIVE_REGEN_INTERVAL_TICKS) {
                    this.heal(1.0F);
                    passiveRegenTicker = 0;
                }
            } else {
                passiveRegenTicker = 0;
            }
        } else {
            passiveRegenTicker = 0;
        }
    }

    private void tickServerCounters() {
        if (postSwitchFireCooldownTicks > 0) postSwitchFireCooldownTicks--;
        if (bannerPathTeleportCooldown > 0) bannerPathTeleportCooldown--;
        if (kazotskyCooldownTicks > 0) kazotskyCooldownTicks--;
        // Close-range hits start this window.
        if (closeCombatReloadInterruptTicks > 0) closeCombatReloadInterruptTicks--;
    }

    /**
     * Returns whether the synced weapon-warmup pose should be visible to clients.
     *
     * Why It Needs To Be Centralized: animation and future presentation systems need
     * one shared warmup truth instead of reading the server-only timing counters.
     */
    public boolean isWarmingUpClient() {
        return this.entityData.get(DATA_WEAPON_WARMING);
    }

    /**
     * Returns whether the synced active-fire pose should be visible to clients.
     *
     * Why It Needs To Be Centralized: renderer/animation code should not guess firing
     * state from cooldowns or first-person-only visuals.
     */
    public boolean isFiringActiveClient() {
        return this.entityData.get(DATA_WEAPON_FIRING);
    }


    /**
     * True while warmup is counting down (server-side runtime state).
     * NOTE: This is NOT synced to the client; client visuals use isWarmingUpClient().
     */
    public boolean isWarmingUp() {
        return triggerHeld && warmupTicksLeft > 0;
    }

    /**
     * True when the weapon is "hot" (trigger held and warmup finished).
     */
    public boolean isFiringActive() {
        return triggerHeld && warmupTicksLeft == 0;
    }

    /**
     * Movement slow while this merc is actively warming up (or hot) with a weapon.
     * Derived mercs can override to return a percentage (0.0–1.0).
     */
    protected double moveSlowPercent(WeaponSlot slot, boolean warmingUp, boolean firingActive) {
        return 0.0D;
    }

    /* =========================
     * Movement slowdown controller (server-side)
     * ========================= */
    protected void applyMovementSlowdown() {
        if (this.level().isClientSide) return;

        // Use synced state as the source of truth for "hot".
        boolean warming = this.entityData.get(DATA_WEAPON_WARMING);
        boolean firing = this.entityData.get(DATA_WEAPON_FIRING);

        WeaponSlot slot = getActiveSlot();
        double slowPct = moveSlowPercent(slot, warming, firing);

        AttributeInstance inst = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;

        // Always remove first so the modifier rebuilds cleanly and turns off correctly.
        inst.removeModifier(MOVE_SLOW_ID);

        if (slowPct > 0.0D) {
            // ADD_MULTIPLIED_TOTAL: speed * (1 - pct)
            AttributeModifier mod = new AttributeModifier(MOVE_SLOW_ID, -slowPct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            inst.addTransientModifier(mod);
        }
    }

    /* =========================
     * Barrel spin controller (both sides, driven by synced state)
     * ========================= */
    protected double barrelSpinSpeedRadPerTick(WeaponSlot slot, boolean warmingUp, boolean firingActive) {
        return 0.0D;
    }

    protected void updateBarrelSpin() {
        WeaponSlot s = getActiveSlot();
        boolean warming = this.isWarmingUpClient();
        boolean firing = this.isFiringActiveClient();
        double d = barrelSpinSpeedRadPerTick(s, warming, firing);
        if (d != 0.0D) {
            // The angle is wrapped into [0, 2π) so the float keeps its precision while the barrel
            // spins indefinitely.
            barrelSpinAngleRad = (float) ((barrelSpinAngleRad + d) % (Math.PI * 2.0D));
        }
    }

    public float getBarrelSpinAngleRad() {
        return barrelSpinAngleRad;
    }

    /* =========================
     * Shot flash controller (shared)
     * ========================= */
    protected int shotFlashTicks() {
        return 2;
    }

    /**
     * Begins the shared shot-flash pulse used by muzzle/eye flash visuals.
     */
    public void beginShotFlash() {
        if (!this.level().isClientSide) {
            int cur = entityData.get(DATA_SHOT_FLASH);
            // The flash uses Math.max, so a new shot never shortens a pulse that is already
            // longer.
            entityData.set(DATA_SHOT_FLASH, Math.max(cur, shotFlashTicks()));
        }
    }

    public int getShotFlashTicksClient() {
        return entityData.get(DATA_SHOT_FLASH);
    }

    /**
     * Presses or releases the weapon trigger.
     * Pressing starts warmup; releasing clears the synced warmup/fire state on the server.
     */
    public void setCombatTrigger(boolean down) {
        // Warmup is armed only on the press edge, so holding the trigger across ticks does not
        // restart it.
        if (down && !triggerHeld) {
            WeaponSlot slot = getActiveSlot();
            int warm = Math.max(0, warmupTicks(slot));

            if (warm > 0) {
                warmupTicksLeft = warm;
                onWarmupStart(slot);
                if (!this.level().isClientSide) {
                    this.entityData.set(DATA_WEAPON_WARMING, true);
                }
            }
        }

        // Releasing clears the synced poses at once; the server counters are wound down by
        // tickWeaponController.
        if (!down && triggerHeld) {
            if (!this.level().isClientSide) {
                this.entityData.set(DATA_WEAPON_WARMING, false);
                this.entityData.set(DATA_WEAPON_FIRING, false);
            }
        }

        triggerHeld = down;
    }

    /* =========================
     * Ranged-only: Seconds-based timing + hooks
     * ========================= */
    /**
     * Warmup time in ticks for the given slot.
     * Return 0 for no warmup.
     */
    public int warmupTicks(WeaponSlot slot) { return 0; }

    /**
     * Fire interval in ticks for the given slot.
     * This is TICKS BETWEEN SHOTS (1 shot per interval while trigger is held and hot).
     *
     * Convert seconds -> ticks using 20 ticks per second:
     *  - 0.25s cooldown -> 5 ticks
     *  - 1.50s cooldown -> 30 ticks
     */
    public int fireIntervalTicks(WeaponSlot slot) {
        // Values of 1000 or more disable weapon-controller firing/warmup.
        return 1000;
    }

    public void onWeaponSlotChanged(WeaponSlot now) {
        // Reset runtime so you don't carry partial warmup/cooldown across slots
        warmupTicksLeft = Math.max(0, warmupTicks(now));
        if (warmupTicksLeft > 0) onWarmupStart(now);
        fireIntervalLeft = 0;
        // Voice cue for melee slot when combat target exists.
        if (now == WeaponSlot.MELEE && getTarget() != null) {
            tryMeleeDareShout();
        }
    }

    /**
     * Server-side: advances warmup/cooldown and triggers shots when allowed.
     */
    protected void tickWeaponController() {
        if (this.level().isClientSide) return;

        WeaponSlot slot = getActiveSlot();
        int interval = fireIntervalTicks(slot);

        // Safety: never auto-fire on weapon switch (server-side).
        if (postSwitchFireCooldownTicks > 0) {
            setCombatTrigger(false);
            return;
        }

        // If this class does not want server-side weapon automation, never arm
        // warmup/fire visuals from here.
        if (interval >= 1000) {
            warmupTicksLeft = 0;
            fireIntervalLeft = 0;
            this.entityData.set(DATA_WEAPON_WARMING, false);
            this.entityData.set(DATA_WEAPON_FIRING, false);
            return;
        }

        // Only fire while trigger held
        if (triggerHeld) {
            // Warmup phase
            if (warmupTicksLeft > 0) {
                warmupTicksLeft--;

                // Warmup finished? then firing can start next tick.
                if (warmupTicksLeft == 0) {
                    onWarmupStop(slot);
                    this.entityData.set(DATA_WEAPON_WARMING, false);
                } else {
                    this.entityData.set(DATA_WEAPON_WARMING, true);
                }

                this.entityData.set(DATA_WEAPON_FIRING, false);
                return;
            }

            // Hot phase (warmup done): tick down fire cooldown, fire immediately when it hits 0.
            if (fireIntervalLeft <= 0) {
                // Firing happens when the countdown is at or below zero, and then the countdown
                // resets to the full interval. An interval of 5 therefore fires every 6th tick
                // while held, because the reset tick also counts down.
                if (tryConsumeAmmo(slot, 1)) {
                    performFireServer(slot);
                    // Visual: weapon is "hot"
                    this.entityData.set(DATA_WEAPON_FIRING, true);
                } else {
                    onOutOfAmmo(slot);
                    this.entityData.set(DATA_WEAPON_FIRING, false);
                }
                // Reset cooldown for next shot
                fireIntervalLeft = interval;
            } else {
                fireIntervalLeft--;
                // Still "hot" while counting down between shots
                this.entityData.set(DATA_WEAPON_FIRING, true);
            }
        } else {
            // If released mid-warmup, cancel warmup.
            if (warmupTicksLeft > 0) {
                warmupTicksLeft = 0;
            }

            // Stop hot state; the fire cooldown keeps counting down.
            if (fireIntervalLeft > 0) {
                fireIntervalLeft--;
            }
            this.entityData.set(DATA_WEAPON_WARMING, false);
            this.entityData.set(DATA_WEAPON_FIRING, false);
        }

        // Death safety: stop firing
        if (this.isDeadOrDying() || this.isRemoved()) {
            warmupTicksLeft = 0;
            fireIntervalLeft = 0;
            triggerHeld = false;
            this.entityData.set(DATA_WEAPON_WARMING, false);
            this.entityData.set(DATA_WEAPON_FIRING, false);
        }
    }

    /**
     * Used by instant-fire systems to put the weapon on shared cooldown.
     * Skips any warmup.
     *
     * Server-side only.
     */
    public void applyManualFireCooldown(WeaponSlot slot) {
        if (this.level().isClientSide) return;

        // The interval is floored at 1 so that a zero override still starts a one-tick cooldown.
        int interval = Math.max(1, fireIntervalTicks(slot));
        if (interval >= 1000) {
            // Manual fire cooldowns are only for classes that explicitly support
            // shared weapon ticks; disabled classes should never start visible
            // firing state from a stubbed interval.
            this.entityData.set(DATA_WEAPON_FIRING, false);
            this.entityData.set(DATA_WEAPON_WARMING, false);
            return;
        }

        warmupTicksLeft = 0;
        fireIntervalLeft = interval;

        // Keep the weapon visibly "hot" after a manual shot.
        this.entityData.set(DATA_WEAPON_WARMING, false);
        this.entityData.set(DATA_WEAPON_FIRING, true);
    }

    /* =========================
     * Arm/Muzzle Pulse controller (ranged, synced)
     * ========================= */
    /**
     * Duration of the merc-wide arm "kick" pose pulse.
     */
    protected int armKickFlashTicks() { return 2; }

    /**
     * Begins the shared arm "kick" pose pulse on the synced entity state.
     *
     * The timer format mirrors the other animation-facing booleans/counters on `MercEntity`
     * so renderers can stay stateless and only read a single synced value.
     */
    public void beginArmKickFlash() {
        int cur = entityData.get(DATA_ARM_KICK);
        // The kick also uses Math.max and is not limited to the server, unlike the flash.
        int want = Math.max(cur, armKickFlashTicks());
        entityData.set(DATA_ARM_KICK, want);
    }

    public int getArmKickTicksClient() {
        return entityData.get(DATA_ARM_KICK);
    }

    /**
     * Optional per-class bonus reach used by melee targeting/combat range checks.
     */
    public double meleeReachBonusAgainst(LivingEntity target) { return 0.0D; }

    /**
     * Hook for melee classes that need extra eligibility rules before launching a swing.
     *
     * Base implementation allows any swing attempt so simple melee classes do not need
     * to override and re-implement the same gate.
     */
    public boolean canPerformMeleeAttackNow(@Nullable LivingEntity target) { return true; }

    /* =========================
     * Ranged-only: Reload + muzzle push hooks
     * ========================= */
    public enum ReloadMode { NONE, PER_SHELL, MAGAZINE }
    public enum ReloadStage { NONE, START, LOOP, END }

    public boolean isReloading() {
        return entityData.get(DATA_RELOADING);
    }

    public void setReloading(boolean value) {
        // Server-side reload controller = source of truth (synced to clients).
        entityData.set(DATA_RELOADING, value);
    }

    public ReloadStage getReloadStage() {
        int i = net.minecraft.util.Mth.clamp(entityData.get(DATA_RELOAD_STAGE), 0, ReloadStage.values().length - 1);
        return ReloadStage.values()[i];
    }

    public void setReloadStage(int stage) {
        entityData.set(DATA_RELOAD_STAGE, stage);
    }

    /**
     * Server-side convenience: start a reload and make it visible to clients.
     */
    public void beginReloadSync() {
        if (!level().isClientSide) {
            entityData.set(DATA_RELOADING, true);
            entityData.set(DATA_RELOAD_STAGE, ReloadStage.START.ordinal());
        }
    }

    /**
     * Server-side convenience: move reload state into the loop stage (shell-by-shell loading).
     */
    public void setReloadLoopSync() {
        if (!level().isClientSide) {
            entityData.set(DATA_RELOAD_STAGE, ReloadStage.LOOP.ordinal());
        }
    }

    /**
     * Server-side convenience: mark the reload end stage.
     */
    public void setReloadEndSync() {
        if (!level().isClientSide) {
            entityData.set(DATA_RELOAD_STAGE, ReloadStage.END.ordinal());
        }
    }

    /**
     * Server-side convenience: finish the reload and return to steady state.
     */
    public void finishReloadSync() {
        if (!level().isClientSide) {
            entityData.set(DATA_RELOADING, false);
            entityData.set(DATA_RELOAD_STAGE, ReloadStage.NONE.ordinal());
        }
    }

    /**
     * Per-slot reload mode.
     * NONE = no reload system.
     */
    public ReloadMode reloadMode(WeaponSlot slot) { return ReloadMode.NONE; }

    /**
     * Optional clip sizes for magazine mercs.
     */
    public int clipSize(WeaponSlot slot) { return 0; }

    /**
     * Optional clip get/set.
     * Recommended: store clip values in whatever stable source your merc uses (ammo slot, custom data, etc).
     */
    public int getClipAmmo(WeaponSlot slot) { return 0; }

    /**
     * Persists the mercenary's current loaded-magazine counter for the given slot.
     */
    public void setClipAmmo(WeaponSlot slot, int value) { }

    /**
     * Some classes store “total ammo” separate from the loaded clip.
     */
    public int getReserveAmmo(WeaponSlot slot) { return 0; }

    /**
     * Persists the mercenary's reserve-pool counter for the given slot.
     */
    public void setReserveAmmo(WeaponSlot slot, int value) { }

    /* ===========================
	 * Reload timing hooks (read by generic controller)
	 * =========================== */

    /**
     * Time to wait after reload starts, before the first insert/cycle begins.
     */
    public int reloadStartTicks(WeaponSlot slot) { return 10; }

    /**
     * PER_SHELL: time to insert ONE shell (called repeatedly while loading).
     */
    public int reloadPerShellTicks(WeaponSlot slot) { return 8; }

    /**
     * MAGAZINE: time for one magazine cycle (unload + load).
     */
    public int reloadCycleTicks(WeaponSlot slot) { return 20; }

    /**
     * Short end step after loading completes (bolt/pump/cock/etc).
     *  - Return 0 for no end delay.
     */
    public int reloadEndTicks(WeaponSlot slot) { return 6; }

    /**
     * If false, controller can cancel reload when movement > 0 (soft movement lock).
     */
    public boolean allowReloadWhileMoving(WeaponSlot slot) { return true; }

    /* ===========================
	 * Reload lifecycle callbacks (always at the START of that event)
	 * =========================== */

    /** Called once when the reload sequence begins. */
    public void onReloadStart(WeaponSlot slot) { }

    /**
     * Called at the START of each insert event.
     *  - PER_SHELL: amount=1 each time
     *  - MAGAZINE: amount=clipSize each cycle
     */
    public void onReloadInsert(WeaponSlot slot, int amount) { }

    /** Called at the START of each "cycle step" (optional animation pulse). */
    public void onReloadCycle(WeaponSlot slot) { }

    /** Called once when reload completes successfully. */
    public void onReloadFinish(WeaponSlot slot) { }

    /** Called if reload is interrupted (movement, combat, etc). */
    public void onReloadInterrupted(WeaponSlot slot) { }

    /**
     * Dispenser/support effects can opt out while a merc is mid-reload.
     *
     * Base merc classes leave this enabled. Override in reload-driven classes that
     * must not be refilled while their reload state is active.
     */
    public boolean acceptsDispenserEffects() { return true; }

    /** Ticks left in the window opened when this merc is hit by a nearby attacker. */
    private int closeCombatReloadInterruptTicks = 0;

    /**
     * Optional hook for "melee threat interrupts reload".
     */
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        // Returning false means reloads are never interrupted automatically by default.
        return false; // base: no auto interrupt
    }

    /**
     * Consolidates the common server-side check used by animation/reload controllers:
     * whether the currently active slot should cancel an in-progress reload for its target.
     *
     * Keeping this here avoids each renderer/goal duplicating reload-interrupt plumbing.
     */
    public final boolean shouldInterruptActiveReload() {
        if (!isReloading()) return false;
        return shouldInterruptReload(getActiveSlot(), getTarget());
    }

    /** Returns true shortly after this merc was hit by an attacker within 4 blocks. */
    public boolean hasRecentCloseCombatReloadInterrupt() {
        return closeCombatReloadInterruptTicks > 0;
    }

    /* =========================
     * Faction / Ownership
     * ========================= */
    public int getFactionId() {
        return entityData.get(DATA_FACTION);
    }

    public void setFactionId(int id) {
        entityData.set(DATA_FACTION, id);
    }

    /** Resolves this merc's current team from the synced faction id. */
    public Tf2Team getTF2Team() {
        return Tf2Team.fromId(getFactionId());
    }

    /* =========================
     * Team checks
     * ========================= */
    @Override
    public boolean isAlliedTo(Entity other) {
        // First check whether both belong to the same TF2 side,
        // then fall back to normal Minecraft team matches.
        if (other != null && Tf2Teams.areAllies(this, other)) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    /* =========================
     * Weapon slot + ammo
     * ========================= */
    public WeaponSlot getActiveSlot() {
        int i = net.minecraft.util.Mth.clamp(entityData.get(DATA_WEAPON_SLOT), 0, WeaponSlot.values().length - 1);
        return WeaponSlot.values()[i];
    }

    public void setActiveSlot(WeaponSlot slot) {
        WeaponSlot prev = getActiveSlot();
        entityData.set(DATA_WEAPON_SLOT, slot.ordinal());

        // If the slot actually changed, start the "no auto-use" cooldown.
        // This blocks server-side automatic weapon usage only.
        if (prev != slot) {
            // The cooldown and the slot-change hook run only on an actual change, so setting the
            // same slot again neither blocks firing nor replays the melee shout.
            postSwitchFireCooldownTicks = Math.max(0, postSwitchFireCooldownTicks());
            onWeaponSlotChanged(slot);
        }
    }

    /** Combat target hook: default keeps current slot. */
    public WeaponSlot decideCombatSlot() {
        return getActiveSlot();
    }

    public int getAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> entityData.get(DATA_PRIMARY_AMMO);
            case SECONDARY -> entityData.get(DATA_SECONDARY_AMMO);
            // Melee uses uncapped ammo so combat gates depend only on attack timing.
            case MELEE -> Integer.MAX_VALUE;
        };
    }

    public void setAmmo(WeaponSlot slot, int value) {
        // Stored ammo is clamped to 0..maxAmmo. With the base maxAmmo of 0, every slot stays at
        // zero unless a class overrides it.
        int v = Math.max(0, Math.min(value, maxAmmo(slot)));
        switch (slot) {
            case PRIMARY -> entityData.set(DATA_PRIMARY_AMMO, v);
            case SECONDARY -> entityData.set(DATA_SECONDARY_AMMO, v);
            case MELEE -> {
                // uncapped
            }
        }
        onAmmoChanged(slot, v);
    }

    public boolean hasAmmo(WeaponSlot slot) {
        if (slot == WeaponSlot.MELEE) return true;
        return getAmmo(slot) > 0;
    }

    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        // Melee never consumes anything and reports unlimited ammo through getAmmo.
        if (slot == WeaponSlot.MELEE) return true;

        int cur = getAmmo(slot);
        if (cur >= amount) {
            setAmmo(slot, cur - amount);
            // onOutOfAmmo fires both when a shot empties the slot and when a shot is refused;
            // callers can receive it on two successive ticks.
            if (cur - amount == 0) onOutOfAmmo(slot);
            return true;
        }
        onOutOfAmmo(slot);
        return false;
    }

    /* =========================
     * Subclass Overrides
     * ========================= */
    /** Maximum ammo for this merc's slot. */
    public int maxAmmo(WeaponSlot slot) {
        return 0;
    }

    /** Called when ammo changes (useful for HUD, triggers, rules). */
    public void onAmmoChanged(WeaponSlot slot, int newValue) {
    }

    /* =========================
     * Aiming / Rearm Window
     * ========================= */
    protected int aimRearmTicks = 0;

    public boolean isAiming() {
        return entityData.get(DATA_AIMING);
    }

    /** Server truth: number of ticks the merc has been aiming. */
    public int getAimTicks() {
        return java.lang.Math.max(0, entityData.get(DATA_AIM_TICKS));
    }

    protected int shootAnimTicks() {
        return 8;
    }

    /**
     * Begins the mercenary's short shared shoot-state timer for third-person animation.
     *
     * Why It Needs To Be Centralized: aim/shoot pose transitions are shared by multiple
     * animation systems and synced render code, so the refresh rule must live in one place.
     */
    public void beginShootAnim() {
        if (!level().isClientSide) {
            int cur = entityData.get(DATA_SHOOT_ANIM);
            // The shoot timer likewise only ever extends.
            entityData.set(DATA_SHOOT_ANIM, Math.max(cur, shootAnimTicks()));
        }
    }

    /** Client getter for third-person presentation code that mirrors the server timer. */
    public int getShootAnimTicksClient() {
        return entityData.get(DATA_SHOOT_ANIM);
    }

    public void setAiming(boolean on) {
        if (!level().isClientSide) {
            entityData.set(DATA_AIMING, on);
            if (!on) entityData.set(DATA_AIM_TICKS, 0);
        }
    }

    /**
     * Advances aim time by one tick while aiming, up to the effective max ticks.
     * Turns aiming off if the active slot does not use aiming.
     *
     * You decide elsewhere when aiming is turned on/off (click, etc).
     */
    public void tickAiming(@Nullable LivingEntity target) {
        if (level().isClientSide) return;
        if (!isAiming()) return;
        
        WeaponSlot s = getActiveSlot();
        if (!usesAiming(s)) {
            setAiming(false);
            return;
        }

        // compute effective max (may stretch if offscreen)
        int maxEff = java.lang.Math.max(1, aimEffectiveMaxTicks(s, target));

        // current accumulated aim time
        int cur = getAimTicks();
        // always advance (caller already validates what it allows to be targeted)
        cur = net.minecraft.util.Mth.clamp(cur + 1, 0, maxEff);
        // Aim ticks saturate at the effective max instead of wrapping, and the floor of 1 keeps
        // the clamp valid when a class reports 0.
        entityData.set(DATA_AIM_TICKS, cur);
    }

    /**
     * Base responsibility:
     * - Event: class opt-in flag for aiming mechanics.
     */
    public boolean usesAiming(WeaponSlot slot) {
        return false;
    }

    /**
     * Base responsibility:
     * - Event: max aim ticks required to reach full-charge scaling.
     */
    public int aimMaxTicks(WeaponSlot slot) {
        return 0;
    }

    /**
     * Option: allow classes to stretch the aim duration (e.g. when off-screen).
     * Base implementation returns aimMaxTicks().
     */
    public int aimEffectiveMaxTicks(WeaponSlot slot, @Nullable LivingEntity target) {
        return aimMaxTicks(slot);
    }

    /**
     * Damage multiplier based on aim ticks:
     * - 0 ticks => 1.0x
     * - full ticks => 3.0x
     */
    public double aimDamageMult(WeaponSlot slot, @Nullable LivingEntity target) {
        int den = java.lang.Math.max(1, aimMaxTicks(slot));
        double t = net.minecraft.util.Mth.clamp(getAimTicks() / (double) den, 0.0D, 1.0D);
        // Aim damage rises linearly from 1x to 3x: half of aimMaxTicks gives 2x. The floor of 1 on
        // the divisor keeps an aim max of 0 from dividing by zero.
        return 1.0D + (2.0D * t);
    }

    /** Shared rearm flag (used to block auto-follow). */
    public boolean isAimRearmOn() {
        return aimRearmTicks > 0;
    }

    public void setAimRearmCooldown(int ticks) {
        if (!level().isClientSide) {
            // The rearm cooldown keeps the longer of the current and the requested duration, so a
            // shorter call never cuts an active window short.
            aimRearmTicks = java.lang.Math.max(aimRearmTicks, java.lang.Math.max(0, ticks));
        }
    }

    /**
     * Hook called once when a shot/burst actually fires (server side).
     *
     * Aim classes can use this to force AIMING -> ON-SHOOT transitions without waiting
     * on client-only animation state.
     */
    public void onShotFired(WeaponSlot slot) {
    }

    /**
     * In-world movement-lock hook used by third-person wandering logic.
     *
     * Why It Needs To Be Centralized: non-aim weapon behavior is shared, but the
     * "stand still like an aimed shot" rule should remain a per-slot class
     * decision instead of being inferred from combat code.
     */
    public boolean shouldHoldStillWhileAiming(WeaponSlot slot) {
        // Default: hold still if the slot uses aiming.
        return usesAiming(slot);
    }

    /* =========================
     * Crits (infrastructure ONLY)
     * ========================= */
    /**
     * Base responsibility:
     * - Define if crit behavior is "windowed" (start/end) or "per-hit roll".
     */
    public CritMode critMode(WeaponSlot slot) {
        return CritMode.PER_HIT;
    }

    /** Base responsibility: baseline crit chance when no damage history exists yet. */
    public double critBaseChance(WeaponSlot slot) {
        return 0.02D;
    }

    /**
     * Base responsibility:
     * - Define the max crit chance when recent damage hits its crit target.
     */
    public double critMaxChance(WeaponSlot slot) {
        return 0.12D;
    }

    /** Base responsibility: total recent damage needed to reach {@link #critMaxChance}. */
    public double critDamageForMaxChance(WeaponSlot slot) {
        return 80.0D;
    }

    /** Windowed mode only: how long a crit window stays active after it starts. */
    public int critWindowDurationTicks(WeaponSlot slot) {
        return 40;
    }

    /** Windowed mode only: cooldown after a crit window ends before another can start. */
    public int critWindowCooldownTicks(WeaponSlot slot) {
        return 200; // 10s
    }

    /** Windowed mode only: how often to re-roll while inactive. */
    public int critRollEveryTicks(WeaponSlot slot) {
        return 20; // 1s
    }

    /** PER_HIT mode only: base crit chance per shot (overridable). */
    public double critPerHitChance(WeaponSlot slot) {
        // Default ties to dynamic crit system so recent damage also influences per-hit.
        return currentCritChance(slot);
    }

    /**
     * Base responsibility:
     * - Return whether a shot/pellet is critical for this slot/context.
     */
    public Tf2CritType rollRandomCritTypeForShot(WeaponSlot slot, RandomSource rng) {
        if (!critsEnabled(slot)) return Tf2CritType.NONE;

        if (critMode(slot) == CritMode.WINDOWED) {
            // In windowed mode every shot tries to open a window first, so the first shot after a
            // successful roll is already critical.
            if (!isCritWindowActiveServer()) {
                tryStartCritWindow(slot, rng);
            }
            return isCritWindowActiveServer() ? Tf2CritType.CRIT : Tf2CritType.NONE;
        }

        // Per-hit mode ignores the window state entirely; each call is an independent roll, and a
        // success also starts the visual flash.
        boolean crit = rng.nextDouble() < critPerHitChance(slot);
        if (crit) beginCritFlash();
        return crit ? Tf2CritType.CRIT : Tf2CritType.NONE;
    }

    /**
     * Optional conditional crit hook for mercs whose random crit roll should be replaced
     * by a situation-specific rule.
     *
     * Base implementation does nothing, so classes only override this when they need it.
     */
    public Tf2CritType resolveConditionalCritType(WeaponSlot slot, @Nullable LivingEntity target) {
        return Tf2CritType.NONE;
    }

    /**
     * Starts the short-lived per-shot crit visual window for random or conditional crits.
     *
     * Why It Needs To Be Centralized: visual and animation code should see one crit-active
     * truth no matter whether this hit came from the base RNG roll or a class override.
     */
    public void beginCritFlashForResolvedCrit() {
        beginCritFlash();
    }

    public boolean rollCritForShot(WeaponSlot slot, RandomSource rng) {
        return rollRandomCritTypeForShot(slot, rng).isCrit();
    }

    /**
     * Base responsibility:
     * - Server-only: advances crit damage history and crit windows.
     */
    protected void tickCrits() {
        if (level().isClientSide) return;

        long now = level().getGameTime();
        while (!recentDamage.isEmpty()) {
            DmgSample s = recentDamage.peekFirst();
            // Samples are kept in time order, so pruning stops at the first one still inside the
            // 400-tick window (40 * 10). Anything older is dropped and its amount is subtracted
            // from the running total.
            if (now - s.time <= CRIT_RECENT_WINDOW_TICKS) break;
            recentDamage.pollFirst();
            recentDamageTotal -= s.amount;
        }
        // Float subtraction can leave a tiny negative remainder once every sample has been
        // removed, so the total is clamped back to zero.
        if (recentDamageTotal < 0) recentDamageTotal = 0;

        if (critWindowTicksLeft > 0) {
            critWindowTicksLeft--;
            if (critWindowTicksLeft == 0) {
                updateCritActiveDataServer();
            }
        }
        if (critWindowCooldown > 0) critWindowCooldown--;
        if (critRollCooldown > 0) critRollCooldown--;
    }

    protected void addRecentDamage(float amount) {
        if (level().isClientSide) return;
        if (amount <= 0) return;
        long now = level().getGameTime();
        recentDamage.addLast(new DmgSample(now, amount));
        recentDamageTotal += amount;
    }

    protected double currentCritChance(WeaponSlot slot) {
        double base = Mth.clamp(critBaseChance(slot), 0.0D, 1.0D);
        // The max is clamped to at least the base, so an override that returns a max below the
        // base can never make chance fall as damage rises.
        double max = Mth.clamp(critMaxChance(slot), base, 1.0D);
        // The floor of 1 keeps the division defined when an override returns zero or a negative
        // damage target.
        double damageForMax = Math.max(1.0D, critDamageForMaxChance(slot));
        double progress = Mth.clamp(recentDamageTotal / damageForMax, 0.0D, 1.0D);
        // Crit chance rises linearly with recent damage. With the defaults (base 0.02, max 0.12,
        // 80 damage for max), 40 recent damage gives progress 0.5 and a chance of 0.07; 80 or more
        // damage caps it at 0.12.
        return Mth.lerp(progress, base, max);
    }

    protected boolean isCritWindowActive() {
        if (level().isClientSide) return this.entityData.get(DATA_CRIT_ACTIVE);
        return isCritWindowActiveServer();
    }

    protected boolean isCritWindowActiveServer() { return critWindowTicksLeft > 0; }

    protected void tryStartCritWindow(WeaponSlot slot, RandomSource rng) {
        if (isCritWindowActiveServer()) return;
        if (critWindowCooldown > 0) return;
        if (critRollCooldown > 0) return;

        // Scale chance: more recent damage = higher chance
        double chance = currentCritChance(slot);
        if (rng.nextDouble() < chance) {
            int duration = Math.max(1, critWindowDurationTicks(slot));
            int cooldown = Math.max(0, critWindowCooldownTicks(slot));
            critWindowTicksLeft = duration;
            // The cooldown counts from the window's start, so it is duration plus rest. With the
            // defaults, a 40-tick window plus 200 ticks of rest gives 240 ticks before the next
            // window can start.
            critWindowCooldown = duration + cooldown;
            updateCritActiveDataServer();
        }

        // The roll cooldown is set whether or not the roll succeeded, so an inactive merc rerolls
        // at most once per critRollEveryTicks (20 ticks by default).
        critRollCooldown = Math.max(1, critRollEveryTicks(slot));
    }

    protected void updateCritActiveDataServer() {
        if (level().isClientSide) return;
        // The synced flag is the OR of the crit window and the short per-shot flash, so clients
        // show crit visuals while either one is running.
        boolean active = (critWindowTicksLeft > 0) || (critVisualFlashTicks > 0);
        if (entityData.get(DATA_CRIT_ACTIVE) != active) {
            entityData.set(DATA_CRIT_ACTIVE, active);
        }
    }

    protected int critVisualFlashTicks() {
        return 3;
    }

    /**
     * Publishes the short merc-local crit visual window separately from the damage-multiplier
     * crit decision so per-shot criticals still produce TF2-style visual feedback.
     */
    protected void beginCritFlash() {
        if (level().isClientSide) return;
        // The visual flash keeps the longer of the current and the requested duration before the
        // synced flag is recomputed.
        critVisualFlashTicks = Math.max(critVisualFlashTicks, critVisualFlashTicks());
        updateCritActiveDataServer();
    }

    protected void tickCritVisual() {
        if (level().isClientSide) return;
        if (critVisualFlashTicks <= 0) return;
        critVisualFlashTicks--;
        if (critVisualFlashTicks == 0) {
            updateCritActiveDataServer();
        }
    }

    /* =========================
     * Combat hooks
     * ========================= */
    public enum FireType { HITSCAN, PROJECTILE }

    public FireType fireType(WeaponSlot slot) {
        return FireType.HITSCAN;
    }

    public int pelletsPerShot(WeaponSlot slot) {
        return 0;
    }

    public double pelletDamage(WeaponSlot slot) {
        return 0.0D;
    }

    public double spreadDeg(WeaponSlot slot) {
        return 0.0D;
    }

    public double maxRange(WeaponSlot slot) {
        return 24.0D;
    }

    /** Distance up to which the close-range damage multiplier applies. */
    public double falloffCloseDist(WeaponSlot slot) {
        return 8.0D;
    }

    /** Close-to-mid falloff breakpoint used by shared hitscan tuning presets. */
    public double falloffMidDist(WeaponSlot slot) {
        return 16.0D;
    }

    /** Mid-to-far falloff breakpoint used by shared hitscan tuning presets. */
    public double falloffFarDist(WeaponSlot slot) {
        return 24.0D;
    }

    /** Default close-range falloff multiplier used by the damage lookup. */
    public double falloffCloseMult(WeaponSlot slot) {
        return 1.0D;
    }

    /** Default mid-range falloff multiplier used by the damage lookup. */
    public double falloffMidMult(WeaponSlot slot) {
        return 0.75D;
    }

    /** Default far-range falloff multiplier used by the damage lookup. */
    public double falloffFarMult(WeaponSlot slot) {
        return 0.5D;
    }

    /** Scales how much hitscan recoil pushes vertically versus along the ray direction. */
    public double recoilVerticalScale(WeaponSlot slot) {
        return 1.0D;
    }

    /**
     * Base responsibility:
     * - Whether random crits are rolled for this slot.
     */
    public boolean critsEnabled(WeaponSlot slot) {
        return false;
    }

    /**
     * Base responsibility:
     * - Base strength of the hitscan recoil impulse applied to the last hit target.
     */
    public double recoilScale(WeaponSlot slot) {
        return 0.10D;
    }

    /**
     * Base responsibility:
     * - Tag weapon damage source category for combat rules (projectile vs blast vs melee).
     */
    public DamageKind damageKind(WeaponSlot slot) {
        return DamageKind.PROJECTILE;
    }

    /**
     * How much of the vanilla horizontal knockback impulse to keep after a hit.
     */
    public double keepVanillaKnockbackHorizontal(WeaponSlot slot) {
        return 0.20D;
    }

    /** How much vertical knockback to keep. */
    public double keepVanillaKnockbackVertical(WeaponSlot slot) {
        return 0.10D;
    }

    /** Override for projectile burst slots. */
    public int projectilesPerShot(WeaponSlot slot) {
        return 1;
    }

    public double projectileSpeed(WeaponSlot slot) {
        return 1.0D;
    }

    public double projectileInaccuracyDeg(WeaponSlot slot) {
        return 0.0D;
    }

    /**
     * Override this to return your projectile entity.
     * Return null if you don't support projectiles.
     */
    @Nullable
    public Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, boolean isCrit) {
        return null;
    }

    @Nullable
    public Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType critType) {
        return createProjectile(slot, spawnPos, initialVelocity, critType.isCrit());
    }

    /* =========================
     * Predictive shot accuracy state
     * ========================= */
    @Nullable
    private Vec3 predictiveLastTargetPos = null;

    @Nullable
    private UUID predictiveLastTargetId = null;

    @Nullable
    private Vec3 predictiveTrackedTargetVel = null;

    /**
     * Base responsibility:
     * - Event: notify class that a projectile was spawned (tracking/effects/animation).
     */
    public void onProjectileSpawned(WeaponSlot slot, Projectile proj, boolean isCrit) {
    }

    public void onProjectileSpawned(WeaponSlot slot, Projectile proj, Tf2CritType critType) {
        onProjectileSpawned(slot, proj, critType.isCrit());
    }

    /* =========================
     * Predictive shot (shared accuracy mechanic, disabled by default)
     * ========================= */
    /**
     * Returns whether this slot should attempt predictive aiming before fire.
     *
     * <p>This lives on {@link MercEntity} so callers and derived mercs share one gate.
     *
     * <p>Base behavior is opt-in.
     */
    public boolean usesPredictiveShot(WeaponSlot slot) { return false; }

    /**
     * Returns probability in [0, 1] that this shot uses predictive aim.
     *
     * <p>Used as per-shot roll chance.
     */
    public float predictiveShotChance(WeaponSlot slot) { return 0.0f; }

    /**
     * Compensation multiplier for predicted target travel time.
     */
    public double predictiveShotLeadFactor(WeaponSlot slot) { return 1.0D; }

    /**
     * Projectile speed used for travel-time prediction.
     */
    public double predictiveShotAimSpeed(WeaponSlot slot) { return projectileSpeed(slot); }

    /**
     * Returns a slot-specific predictive target.
     *
     * <p>Default behavior uses the current combat target.
     */
    @Nullable
    protected LivingEntity getPredictiveTargetForSlot(WeaponSlot slot) {
        return getTarget();
    }

    /**
     * Slot-aware target validity for predictive fire.
     */
    protected boolean isValidPredictiveTargetForSlot(WeaponSlot slot, LivingEntity target) {
        return target != null && target.isAlive() && isValidCombatTarget(target);
    }

    /**
     * Determines the entity whose motion is tracked for predictive lead.
     */
    @Nullable
    protected LivingEntity getPredictiveTrackingTarget() {
        return getTarget();
    }

    /**
     * Validity gate for the tracked target.
     */
    protected boolean isValidPredictiveTrackingTarget(LivingEntity target) {
        return target != null && target.isAlive() && isValidCombatTarget(target);
    }

    /**
     * Server-side movement tracker for predictive lead.
     *
     * <p>Updated once per tick while tracking a valid predictive target; the
     * per-tick displacement is smoothed into a velocity estimate.
     */
    protected void tickPredictiveTargetTracking() {
        if (level().isClientSide) return;

        LivingEntity target = getPredictiveTrackingTarget();
        if (target == null || !target.isAlive() || !isValidPredictiveTrackingTarget(target)) {
            predictiveLastTargetPos = null;
            predictiveLastTargetId = null;
            predictiveTrackedTargetVel = null;
            return;
        }

        Vec3 curPos = getPredictiveTrackedTargetPos(target);
        UUID curId = target.getUUID();

        // When a new target is seen or no previous sample exists, the position is recorded and
        // velocity starts at zero, because one sample cannot give a displacement.
        if (predictiveLastTargetId == null || !predictiveLastTargetId.equals(curId) || predictiveLastTargetPos == null) {
            predictiveLastTargetId = curId;
            predictiveLastTargetPos = curPos;
            predictiveTrackedTargetVel = Vec3.ZERO;
            return;
        }

        Vec3 rawVel = curPos.subtract(predictiveLastTargetPos);

        // Smooth server velocity to reduce jitter from animations/path corrections.
        if (predictiveTrackedTargetVel == null) {
            predictiveTrackedTargetVel = rawVel;
        } else {
            // Each tick, the velocity estimate moves halfway towards the newest displacement,
            // which is an exponential moving average with factor 0.5.
            predictiveTrackedTargetVel = predictiveTrackedTargetVel.lerp(rawVel, 0.5D);
        }
        predictiveLastTargetPos = curPos;
        predictiveLastTargetId = curId;
    }

    /**
     * Position sampled by the movement tracker.
     *
     * <p>Override if class uses a different lead reference (eye height, hitbox-center, etc).
     */
    protected Vec3 getPredictiveTrackedTargetPos(LivingEntity target) {
        return target.position();
    }

    /**
     * Smoothed velocity of the tracked target.
     */
    protected Vec3 getPredictiveTrackedTargetVelocity() {
        return (predictiveTrackedTargetVel != null) ? predictiveTrackedTargetVel : Vec3.ZERO;
    }

    /**
     * Predictive shot solver.
     * Builds an aim point when predictive conditions are met.
     *
     * <p>Base responsibility: compute predictive aim but do not trigger any side effects.
     * Returns null when predicates fail (disabled, no target, melee slot, non-positive speed).
     */
    @Nullable
    protected Vec3 getPredictiveShotAimPoint(WeaponSlot slot, LivingEntity target) {
        if (target == null || !target.isAlive()) return null;
        if (!usesPredictiveShot(slot)) return null;
        if (slot == WeaponSlot.MELEE) return null;

        double speed = predictiveShotAimSpeed(slot);
        // The guard against near-zero speed prevents a huge or infinite travel time from being
        // computed.
        if (speed <= 0.0001D) return null;

        Vec3 from = this.getEyePosition();
        Vec3 to = getPredictiveShotBaseAimPoint(slot, target);

        Vec3 vel = getPredictiveTrackedTargetVelocity();
        if (vel.lengthSqr() < 0.0001D) {
            vel = Vec3.ZERO;
        } else {
            // Reduce vertical projection so jumps do not force unrealistic lead.
            vel = new Vec3(vel.x, vel.y * 0.2D, vel.z);
        }

        // Lead time is straight-line distance divided by shot speed in blocks per tick. At 20
        // blocks and speed 2, the aim point is moved by 10 ticks of tracked velocity times the
        // lead factor.
        double time = from.distanceTo(to) / speed;
        double lead = predictiveShotLeadFactor(slot);
        return to.add(vel.scale(time * lead));
    }

    /**
     * Base responsibility:
     * - Provide a stable aim point at the target's bounding-box vertical center.
     * - Derived mercs may override to use bone-specific anchors.
     */
    protected Vec3 getPredictiveShotBaseAimPoint(WeaponSlot slot, LivingEntity target) {
        AABB bb = target.getBoundingBox();
        return new Vec3(target.getX(), (bb.minY + bb.maxY) * 0.5D, target.getZ());
    }

    /**
     * Server fire path: apply predictive aim only when slot is predictive-enabled and rolled.
     *
     * <p>Base responsibility:
     * - Roll probability gate.
     * - Build predictive pitch/yaw.
     * - Apply to shooter rotation-vectors.
     */
    protected boolean tryApplyPredictiveShotAim(WeaponSlot slot) {
        if (level().isClientSide) return false;
        if (!usesPredictiveShot(slot)) return false;
        // The roll passes only when nextFloat is at or below the chance, so a chance of 0
        // effectively never applies prediction and 1 always does.
        if (getRandom().nextFloat() > predictiveShotChance(slot)) return false;

        LivingEntity target = getPredictiveTargetForSlot(slot);
        if (target == null || !isValidPredictiveTargetForSlot(slot, target)) return false;

        Vec3 aim = getPredictiveShotAimPoint(slot, target);
        if (aim == null) return false;
        Vec3 from = this.getEyePosition();
        Vec3 d = aim.subtract(from);
        if (d.lengthSqr() < 1.0e-8D) return false;

        double dx = d.x;
        double dy = d.y;
        double dz = d.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 1.0e-8D) return false;

        // atan2 gives radians; multiplying by 180/pi turns them into degrees, and the -90 offset
        // converts to Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232D) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, horiz) * 57.29577951308232D);

        // Keep body and head aligned with aim so the shot direction honors the predictive shift.
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        // The previous-tick rotations are copied so that interpolation does not show the merc
        // turning over the frame, and the view vector matches the new aim at once.
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        return true;
    }

    /**
     * Slot actions always route here on the server.
     * Hitscan vs projectile is chosen by fireType(slot).
     */
    protected void performFireServer(WeaponSlot slot) {
        if (level().isClientSide) return;

        // Single fire-entry path: hitscan vs projectile dispatch.
        if (fireType(slot) == FireType.PROJECTILE) {
            performProjectileBurstServer(slot);
        } else {
            performHitscanBurstServer(slot);
        }
    }

    /* =========================
     * Hitscan path
     * ========================= */
    protected void performHitscanBurstServer(WeaponSlot slot) {
        if (level().isClientSide) return;

        if (slot != WeaponSlot.MELEE) {
            beginArmKickFlash();
            beginShotFlash();
        }

        int pellets = Math.max(0, pelletsPerShot(slot));
        // Flashes and the arm kick run even when there are no pellets, but no sound, animation or
        // onShotFired follows.
        if (pellets == 0) return;

        double sDeg = spreadDeg(slot);
        double range = Math.max(1.0D, maxRange(slot));
        RandomSource rng = this.getRandom();
        Tf2CritType critType = MercCritResolver.resolveAttack(this, slot, this.getTarget(), rng);

        playFireSoundOnce(slot, critType);

        Vec3 start = this.getEyePosition();
        Vec3 base = this.getViewVector(1.0F).normalize();

        double totalDamageApplied = 0.0D;
        LivingEntity lastHitEntity = null;
        Vec3 lastHitPos = null;

        List<HitscanUtil.Impact> impacts = HitscanUtil.simulatePelletsServer(new HitscanUtil.Shooter() {
            @Override public Level level() {
                return MercEntity.this.level();
            }

            @Override public Entity shooter() {
                return MercEntity.this;
            }

            @Override public RandomSource rng() {
                return MercEntity.this.getRandom();
            }

            @Override public int pellets() {
                return MercEntity.this.pelletsPerShot(slot);
            }

            @Override public double spreadDeg() {
                return sDeg;
            }

            @Override public double range() {
                return range;
            }

            @Override public Vec3 start() {
                return start;
            }

            @Override public Vec3 baseDir() {
                return base;
            }

            @Override public boolean isAlliedTo(Entity e) {
                return MercEntity.this.isAlliedTo(e);
            }

            @Override public void spawnTracer(Vec3 s, Vec3 e) {
                // NOOP
            }
        });

        for (HitscanUtil.Impact imp : impacts) {
            LivingEntity victim = imp.victim();
            if (!victim.isAlive()) continue;

            // Each impact deals its own damage, but recoil is applied once per burst, below, using
            // the summed damage and the last victim hit.
            double dealt = dealMercDamageOnce(victim, slot, imp.start(), imp.hitPos(), critType);
            if (dealt > 0.0D) {
                totalDamageApplied += dealt;
                addRecentDamage((float) dealt);
                lastHitEntity = victim;
                lastHitPos = imp.hitPos();
            }
        }

        // Recoil and onFireTick run only when at least one pellet did damage.
        if (totalDamageApplied > 0.0D && lastHitEntity != null && lastHitPos != null) {
            applyRecoilTotal(lastHitEntity, start, lastHitPos, slot, totalDamageApplied, critType.recoilMultiplier());
            onFireTick(slot, lastHitEntity);
        }

        beginShootAnim();
        onShotFired(slot);
    }

    protected float applyHitscanProjectileProtection(LivingEntity target, float damage) {
        return MercEnchantmentUtil.applyProjectileProtection(this, target, damage);
    }

    /* =========================
     * Projectile path
     * ========================= */
    protected void performProjectileBurstServer(WeaponSlot slot) {
        if (level().isClientSide) return;
        // Predictive aim rotates the merc before the muzzle position and yaw/pitch are read below,
        // so the projectile uses the adjusted aim.
        tryApplyPredictiveShotAim(slot);

        if (slot != WeaponSlot.MELEE) {
            beginArmKickFlash();
            beginShotFlash();
        }

        int count = Math.max(0, projectilesPerShot(slot));
        // With zero projectiles the shot also returns before the sound, animation and onShotFired.
        if (count <= 0) return;

        RandomSource rng = this.getRandom();
        Tf2CritType critType = MercCritResolver.resolveAttack(this, slot, this.getTarget(), rng);

        playFireSoundOnce(slot, critType);

        // Projectiles spawn at the muzzle.
        Vec3 start = getMuzzleWorldPos(0.0F);

        float baseYaw = this.getYRot();
        float basePitch = this.getXRot();

        double inacc = Math.max(0.0D, projectileInaccuracyDeg(slot));
        // The speed floor keeps a zero or negative override from creating a projectile that does
        // not move.
        double speed = Math.max(0.001D, projectileSpeed(slot));

        for (int i = 0; i < count; i++) {
            // Each projectile gets its own uniform offset in the range of plus or minus inaccuracy
            // degrees, on both yaw and pitch.
            float dy = (float) ((rng.nextDouble() * 2.0D - 1.0D) * inacc);
            float dp = (float) ((rng.nextDouble() * 2.0D - 1.0D) * inacc);

            float yaw = baseYaw + dy;
            float pitch = basePitch + dp;

            double cy = Math.cos(Math.toRadians(yaw));
            double sy = Math.sin(Math.toRadians(yaw));
            double cp = Math.cos(Math.toRadians(-pitch));
            double sp = Math.sin(Math.toRadians(-pitch));
            // Yaw and pitch become a unit direction in Minecraft's convention: yaw 0 and pitch 0
            // give (0, 0, 1); negative pitch looks upward.
            Vec3 dir = new Vec3(-sy * cp, sp, cy * cp).normalize();

            Vec3 vel = dir.scale(speed);
            Projectile proj = createProjectile(slot, start, vel, critType);
            if (proj != null) onProjectileSpawned(slot, proj, critType);
        }

        beginShootAnim();
        onShotFired(slot);
    }

    /* =========================
     * Shared Combat Helpers
     * =========================
     */
    /**
     * Feeds dealt damage into the recent-damage history that drives crit chance.
     */
    public void recordDealtDamageForCrits(float amount) {
        addRecentDamage(amount);
    }

    // Boolean crit flag overload.
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, boolean crit) {
        return dealMercDamageOnce(target, slot, from, hitPos, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    /**
     * Shared merc damage pipeline.
     *
     * Keeping the source mapping, i-frame handling, vanilla knockback retention, and crit
     * hit feedback here ensures every weapon family reacts consistently instead of each
     * combat path re-implementing slightly different "hit landed" behavior.
     */
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, Tf2CritType critType) {
        if (target == null || !target.isAlive()) return 0.0D;

        double dist = this.distanceTo(target);
        double base = pelletDamage(slot);
        if (slot == WeaponSlot.MELEE) {
            double attrDamage = this.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Melee uses whichever is larger, the slot's pellet damage or the ATTACK_DAMAGE
            // attribute, so either one can drive melee damage.
            base = Math.max(base, attrDamage);
        }
        double dmg;
        if (critType.isAnyCrit()) {
            dmg = base * critType.damageMultiplier();
        } else {
            // Crit damage skips distance falloff entirely, and melee never has falloff, so a crit
            // at 24 blocks still deals base times the crit multiplier.
            double mult = (slot == WeaponSlot.MELEE) ? 1.0D : damageMultByDistance(slot, dist);
            dmg = base * mult;
        }

        DamageSource src;

        // Non-blast hits on the ender dragon use a fake-player attack source so that the dragon
        // takes their damage; blast hits keep the explosion source.
        if (target instanceof EnderDragon && this.level() instanceof ServerLevel sl && this.damageKind(slot) != DamageKind.BLAST) {
            // The dragon only takes full damage from player attacks, so non-blast hits use a fake-player source.
            src = MercFakePlayerUtil.playerAttackSource(sl, this);
        } else {
            src = switch (this.damageKind(slot)) {
                case PROJECTILE -> hitscanDamageSource();
                case BLAST -> this.level().damageSources().explosion(this, this);
                case FIRE -> this.level().damageSources().mobAttack(this);
                case MELEE -> this.level().damageSources().mobAttack(this);
            };
        }

        // Allow crits/backstabs etc to hit even if recently damaged.
        // Otherwise Minecraft i-frames (invulnerableTime) will make follow-up hits `return false` and deal 0 damage.
        int prevIFrames = target.invulnerableTime;
        // Invulnerability frames are cleared so that several pellets or fast follow-up hits in the
        // same tick all land. They are restored only when the hit is rejected.
        target.invulnerableTime = 0;

        // Snapshot velocity before the hit so we can "re-add" knockback after hurt().
        // This lets us scale how much vanilla knockback we keep per slot.
        Vec3 preVel = target.getDeltaMovement();

        // Class hook for per-shot damage adjustments (e.g. headshots, special target buffs).
        dmg = modifyDamageBeforeHurt(slot, target, from, hitPos, dmg, critType);

        // Only PROJECTILE-kind damage is reduced by Projectile Protection; blast, fire and melee
        // go through unchanged.
        if (damageKind(slot) == DamageKind.PROJECTILE) {
            dmg = applyHitscanProjectileProtection(target, (float) dmg);
        }

        boolean ok = target.hurt(src, (float) dmg);

        if (ok) {
            Vec3 after = target.getDeltaMovement();
            Vec3 vanillaImpulse = after.subtract(preVel);

            // Vanilla knockback is attenuated per-slot.
            double kH = keepVanillaKnockbackHorizontal(slot);
            double kV = keepVanillaKnockbackVertical(slot);

            // Only part of the vanilla impulse is kept. With the defaults (0.20 horizontal, 0.10
            // vertical), a vanilla push of (0.4, 0.4, 0) leaves (0.08, 0.04, 0) on top of the
            // pre-hit velocity.
            Vec3 kept = new Vec3(vanillaImpulse.x * kH, vanillaImpulse.y * kV, vanillaImpulse.z * kH);
            Vec3 blended = preVel.add(kept);

            target.setDeltaMovement(blended);

            // Ensure the movement is applied even if some mob overrides hurt() oddly.
            target.hurtMarked = true;
            target.hasImpulse = true;

            // Leave the target without i-frames after this successful hit.
            target.invulnerableTime = 0;

            // The target is checked for death after the hit so that kill credit and celebration
            // run only on the hit that actually killed it.
            if (!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F) {
                onEnemyKilled(target, slot, damageKind(slot));
            }

            // Only fire impact sound when we actually hit/confirm.
            // Use the entity's integer block position so we can play a positional sound
            BlockPos pos = target.blockPosition();

            SoundEvent sound = switch (critType) {
                case CRIT -> ModSounds.IMPACT_BULLET_CRIT.get();
                case MINI_CRIT -> ModSounds.IMPACT_CRIT_MINI.get();
                // Impact sounds separate full crits, mini-crits and normal hits, unlike the fire
                // sound.
                case NONE -> ModSounds.IMPACT_BULLET.get();
            };
            target.level().playSound(
                    null, pos, sound,
                    SoundSource.NEUTRAL,
                    0.20F, 1.0F
            );
        } else {
            // Didn't land, so don't modify knockback; restore the previous i-frames
            target.invulnerableTime = prevIFrames;
            // Zero is returned on a rejected hit so callers neither add it to crit history nor
            // pick the target for recoil.
            return 0.0D;
        }

        return dmg;
    }


    /**
     * Build hitscan damage using the mod's custom damage type id so kill/misc paths remain consistent.
     */
    protected DamageSource hitscanDamageSource() {
        Holder<DamageType> type = this.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ModDamageTypes.HITSCAN);
        return new DamageSource(type, this, this);
    }
    /**
     * Class hook: decide if this hit should count as headshot for hitscan damage.
     * Base/default: derived mercs can override.
     */
    protected boolean tryRollHeadshotByTargetSpeed(WeaponSlot slot, LivingEntity target) {
        return false;
    }

    /**
     * Class hook: adjust final hitscan damage right before hurt().
     * Default means "passthrough".
     */
    protected double modifyDamageBeforeHurt(WeaponSlot slot, LivingEntity target, Vec3 from, Vec3 hitPos, double damage, boolean crit) {
        return damage;
    }

    protected double modifyDamageBeforeHurt(WeaponSlot slot, LivingEntity target, Vec3 from, Vec3 hitPos, double damage, Tf2CritType critType) {
        return modifyDamageBeforeHurt(slot, target, from, hitPos, damage, critType.isCrit());
    }

    /**
     * Distance-based damage multiplier used by hitscan pellets and any shared falloff systems.
     *
     * Invariant:
     * - Interpolation only runs inside the marked close -> far band.
     * - Out-of-band distances clamp to the nearest endpoint.
     */
    protected final double damageMultByDistance(WeaponSlot slot, double distance) {
        double cD = falloffCloseDist(slot);
        // The mid and far distances are forced to be no less than the previous breakpoint, so the
        // bands stay ordered even if an override returns them out of order.
        double mD = Math.max(cD, falloffMidDist(slot));
        double fD = Math.max(mD, falloffFarDist(slot));

        double cM = falloffCloseMult(slot);
        double mM = falloffMidMult(slot);
        double fM = falloffFarMult(slot);

        // Falloff is piecewise linear. With the defaults (8, 16, 24 blocks and 1.0, 0.75, 0.5), a
        // distance of 12 gives t = 0.5 and a multiplier of 0.875, and 20 blocks gives 0.625.
        if (distance <= cD) return cM;
        if (distance >= fD) return fM;

        if (distance <= mD) {
            // The 1e-6 floor avoids division by zero when two breakpoints coincide; the band then
            // behaves as an instant step.
            double t = (distance - cD) / Math.max(1.0e-6D, (mD - cD));
            return Mth.lerp((float) t, (float) cM, (float) mM);
        }

        double t = (distance - mD) / Math.max(1.0e-6D, (fD - mD));
        return Mth.lerp((float) t, (float) mM, (float) fM);
    }

    protected final double recoilMultByDistance(WeaponSlot slot, double distance) {

        // Melee impacts should feel identical regardless of tiny distance differences.
        if (slot == WeaponSlot.MELEE) return 1.0D;
        // Melee recoil skips the falloff table and always uses a multiplier of 1.
        return damageMultByDistance(slot, distance);
    }

    /**
     * Applies one recoil impulse per shot so recoil scales by fire rate, not pellet count.
     */
    public void applyRecoilTotal(LivingEntity lastHit, Vec3 from, Vec3 lastHitPos, WeaponSlot slot, double totalFinalDamage, double critScale) {
        if (lastHit == null) return;

        double distance = from.distanceTo(lastHitPos);
        double fallMult = recoilMultByDistance(slot, distance);

        double baseStrength = recoilScale(slot);
        // Recoil force is base strength times distance falloff times the crit scale, never less
        // than 1x. The default 0.10 at close range without a crit gives force 0.10, so the impulse
        // is 0.006 along the shot direction after the 0.06 coefficient.
        double force = baseStrength * fallMult * Math.max(1.0D, critScale);
        if (force <= 0.0D) return;

        double resist = 0.0D;
        var kb = lastHit.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) resist = Mth.clamp(kb.getValue(), 0.0D, 1.0D);
        double scale = (1.0D - resist);
        // A target with full knockback resistance gets no recoil at all.
        if (scale <= 0.0D) return;

        // Build an impulse along the direction from shooter to where the shot ended.
        Vec3 dir = lastHitPos.subtract(from).normalize();

        double coeff = 0.06D;

        double vScale = recoilVerticalScale(slot);

        Vec3 impulse = new Vec3(
                dir.x * coeff * force * scale,
                (dir.y * coeff * force * scale) * vScale,
                dir.z * coeff * force * scale
        );

        Vec3 v = lastHit.getDeltaMovement().add(impulse);
        lastHit.setDeltaMovement(v);
        lastHit.hasImpulse = true;
        lastHit.hurtMarked = true;
    }

    /* =========================
     * Muzzle / Tracer VFX helpers
     * =========================
     */
    /**
     * Muzzle position used for projectile spawn + tracers.
     * Derived mercs override muzzle offsets (weapon-specific).
     */
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        return Vec3.ZERO;
    }

    public Vec3 getMuzzleWorldPos(float pt) {
        Vec3 eye = this.getEyePosition(pt);
        Vec3 off = getMuzzleLocalOffset(getActiveSlot());
        // A zero offset returns the eye position directly and skips the trigonometry.
        if (off.equals(Vec3.ZERO)) return eye;

        float yaw = this.getYRot();
        float pitch = this.getXRot();

        // Axes at yaw 0 and pitch 0:
        // - Forward (+Z)
        // - Left    (+X), so a negative x offset lies on the right-hand side
        // - Down    (-Y), so a positive y offset lies below the eye
        double cy = Math.cos(Math.toRadians(yaw));
        double sy = Math.sin(Math.toRadians(yaw));
        double cp = Math.cos(Math.toRadians(-pitch));
        double sp = Math.sin(Math.toRadians(-pitch));

        Vec3 forward = new Vec3(-sy * cp, sp, cy * cp); // look dir
        Vec3 left = new Vec3(cy, 0.0D, sy);             // +X axis
        // The down axis is derived from left crossed with forward, so it tilts with pitch; the
        // local offset is left, down and forward in blocks.
        Vec3 down = left.cross(forward).normalize();

        return eye.add(left.scale(off.x)).add(down.scale(off.y)).add(forward.scale(off.z));
    }

    /**
     * Base responsibility:
     * - Event: provide tracer color used by shared hitscan tracer VFX.
     */
    public float[] getTracerRgb(boolean critVisual) {
        // Normal tracers are amber. Crit tracers are blue for faction 1 and red otherwise.
        if (!critVisual) return new float[]{1.0f, 0.85f, 0.35f};
        return (getFactionId() == 1) ? new float[]{0.25f, 0.45f, 1.0f} : new float[]{1.0f, 0.15f, 0.15f};
    }

    /**
     * Base responsibility:
     * - Event: provide tracer width used by shared hitscan tracer VFX.
     */
    public float getTracerWidth() {

        return 0.008f;
    }

    /**
     * Base responsibility:
     * - Event: provide tracer lifetime in ticks.
     */
    public int getTracerTtl() {
        return 4;
    }

    /**
     * Provides a server-synced crit-visual flag so visual layers (model tint,
     * hitscan tracer color, and presentation code) can align.
     *
     * @return true while a crit window or crit flash is active.
     */
    public boolean isCritVisualActiveClient() {
        return this.entityData.get(DATA_CRIT_ACTIVE);
    }

    /**
     * Transient client-only reveal/alpha pass used while a cloak or similar stealth
     * effect needs a quick render fade without mutating the entity state itself.
     */
    private float renderAlphaOverrideClient = 1.0f;

    public void setRenderAlphaOverrideClient(float alpha) {
        renderAlphaOverrideClient = net.minecraft.util.Mth.clamp(alpha, 0.0f, 1.0f);
    }

    public float getRenderAlphaClient(float partialTick) {
        return renderAlphaOverrideClient;
    }

    /**
     * Heal tracking: ticks down after receiving heals and clears the beingHealed flag.
     * Server authoritative.
     */
    private int beingHealedTtl = 0;

    public boolean isBeingHealed() {
        return this.entityData.get(DATA_BEING_HEALED);
    }

    public void markHealedNow() {
        if (level().isClientSide) return;
        beingHealedTtl = 6; // short grace after last heal tick
        if (!this.entityData.get(DATA_BEING_HEALED)) this.entityData.set(DATA_BEING_HEALED, true);
    }

    /** Shared visual Uber flag (server -> client). */
    public boolean isUberActiveClient() {
        return this.entityData.get(DATA_UBER_ACTIVE);
    }

    /**
     * Base responsibility:
     * - Sets shared visual Uber state for team overlays and aura effects.
     */
    protected void setUberActiveServer(boolean on) {
        if (!level().isClientSide) {
            this.entityData.set(DATA_UBER_ACTIVE, on);
        }
    }

    /* =========================
     * Shared merc-incoming/help logic
     * ==========================
     */
    // INCOMING / RALLY

    /** Base hook for the shared "enemy inbound" callout chance. */
    protected float incomingChance() { return 0.40F; }

    protected int incomingCooldownMin() { return 20 * 30; }

    protected int incomingCooldownMax() { return 20 * 40; }

    protected double incomingRallyRadius() { return 32.0D; }

    /**
     * Base responsibility:
     * - Returns this class "Enemy incoming" sound event.
     */
    protected SoundEvent incomingSoundEvent() {
        return null;
    }

    protected SoundEvent incomingSpySoundEvent() {
        return null;
    }

    protected SoundEvent incomingSentrySoundEvent() {
        return null;
    }

    // HELP

    /** Threshold at which a merc considers itself low enough to broadcast a medic call. */
    public float medicCallHpFraction() { return 0.40F; }

    protected int medicCooldownMin() { return 20 * 30; }

    protected int medicCooldownMax() { return 20 * 50; }

    /** Extra per-class gate for medic-call voice lines. */
    public boolean medicAdditionalGate() {
        return true;
    }

    /** Base hook for class-specific melee taunt/dare chance. */
    protected float meleedareChance() { return 0.3F; }

    /** Per-class gate for melee dare lines. */
    protected boolean meleedareAdditionalGate() {
        return true;
    }

    protected int helpCooldownMin() { return 20 * 15; }

    protected int helpCooldownMax() { return 20 * 30; }

    protected double helpRallyRadius() { return 10.0D; }

    protected double helpScanRadius() { return 16.0D; }

    /**
     * HELP only when overwhelmed:
     *  - 3+ attackers with at least 160 total max HP
     *  OR
     *  - strong single attacker: our own target alone with >= 150 max HP
     */
    protected int helpAttackersMin() { return 3; }

    protected float helpAttackersHpSumMin() { return 160.0F; }

    /** Base hook for "fellow merc died nearby" negative callout behavior. */
    protected double negativeRadius() { return 24.0D; }

    protected int negativeRequiredCount() { return 5; }

    protected float negativeChance() { return 0.15F; }

    /** Base hook for reward-kill style celebration callouts. */
    protected float celebrateChance() { return 0.30F; }

    protected int celebrateRequiredCount() { return 5; }

    /** Convenience accessors for voice/SFX profile consumers in derived mercs. */
    public float reloadSoundVolume(WeaponSlot slot) { return 0.5F; }

    public float reloadSoundPitch(WeaponSlot slot) { return 1.0F; }

    protected float fireSoundVolume(WeaponSlot slot, boolean crit) { return 0.4F; }

    protected float fireSoundPitch(WeaponSlot slot, boolean crit) { return 1.0F; }

    // HELP
    @Nullable
    protected SoundEvent helpSoundEvent() { return null; }

    @Nullable
    protected SoundEvent meleedareSoundEvent() { return null; }

    @Nullable
    protected SoundEvent medicCallSoundEvent() { return null; }

    @Nullable
    protected SoundEvent negativeSoundEvent() { return null; }

    @Nullable
    protected SoundEvent celebrateSoundEvent() { return null; }

    /** Base hook for optional reload lifecycle audio cues keyed by weapon slot. */
    @Nullable
    public SoundEvent reloadStartSound(WeaponSlot slot) { return null; }

    @Nullable
    public SoundEvent reloadInsertSound(WeaponSlot slot) { return null; }

    @Nullable
    public SoundEvent reloadCycleSound(WeaponSlot slot) { return null; }

    @Nullable
    public SoundEvent reloadEndSound(WeaponSlot slot) { return null; }

    @Nullable
    protected SoundEvent fireSound(WeaponSlot slot, boolean crit) { return null; }

    @Nullable
    protected SoundEvent kazotskyDanceVoiceSound() { return null; }
    protected int kazotskyDanceVoiceIntervalMin() { return 20 * 8; }
    protected int kazotskyDanceVoiceIntervalMax() { return 20 * 11; }
    protected float kazotskyDanceVoiceChance() { return 0.60F; }
    protected float kazotskyDanceVoiceVolume() { return 0.60F; }
    protected float kazotskyDanceVoicePitch() { return 1.0F; }

    /**
     * Optional per-class pitch variation for merc voice playback.
     * Base behavior keeps voice lines unshifted.
     */
    protected float voiceSoundPitch(@Nullable SoundEvent sound) { return 1.0F; }

    /**
     * Optional per-class volume shaping for merc voice playback.
     * Base behavior returns the incoming volume unchanged.
     */
    protected float voiceSoundVolume(@Nullable SoundEvent sound, float baseVolume) { return baseVolume; }

    /**
     * Shared server-side merc voice playback helper.
     *
     * Why It Needs To Be Centralized: voice callouts share the same positional
     * output rules, so each caller should not hand-roll null-check + `playSound(...)`
     * plumbing differently.
     */
    public void playVoiceSound(@Nullable SoundEvent sound, float volume) {
        playVoiceSound(sound, SoundSource.NEUTRAL, volume, 1.0F);
    }

    public void playVoiceSound(@Nullable SoundEvent sound, SoundSource source, float volume) {
        playVoiceSound(sound, source, volume, 1.0F);
    }

    /**
     * Shared server-side merc voice playback helper with an explicit source category
     * and base pitch.
     */
    public void playVoiceSound(@Nullable SoundEvent sound, SoundSource source, float volume, float basePitch) {
        if (sound == null || level().isClientSide) return;
        float vol = voiceSoundVolume(sound, volume);
        float pitch = basePitch * voiceSoundPitch(sound);
        level().playSound(null, this.blockPosition(), sound, source, vol, pitch);
    }

    @Nullable
    protected SoundEvent reviveSoundEvent() { return null; }

    /**
     * Shared merc revive-line helper so all revive callouts have one consistent
     * volume and playback contract.
     */
    public void playReviveVoiceLine() {
        playVoiceSound(reviveSoundEvent(), 0.5F);
    }

    @Nullable
    protected SoundEvent meleeAttackSound() { return null; }

    /**
     * Shared melee-swing sound profile accessors.
     * Derived classes can override to tune volume and pitch per weapon without
     * duplicating melee SFX trigger code.
     */
    protected float meleeAttackSoundVolume() {
        return 0.35F;
    }

    protected float meleeAttackSoundPitch() {
        return 1.0F;
    }

    /**
     * Shared melee-swing audio entry point.
     *
     * One helper avoids repeating null-checks and positional playback calls in
     * every melee class.
     */
    public void playMeleeAttackSound() {
        SoundEvent sound = meleeAttackSound();
        if (sound == null || level().isClientSide) return;
        level().playSound(null, this.blockPosition(), sound, this.getSoundSource(), meleeAttackSoundVolume(), meleeAttackSoundPitch());
    }

    protected SoundEvent incomingSoundEventForTarget(@Nullable LivingEntity target) {
        return switch (classifyIncomingTarget(target)) {
            case SPYLIKE -> incomingSpySoundEvent();
            case SENTRYLIKE -> incomingSentrySoundEvent();
            default -> incomingSoundEvent();
        };
    }

    /**
     * Hook for classes that react specially to certain incoming targets.
     * Default forwards to onCallIncoming().
     */
    public void onCallIncomingForTarget(@Nullable LivingEntity target) {
        onCallIncoming();
    }

    /**
     * Shared reload sound emitter using the slot's reload volume/pitch.
     */
    public final void playReloadSound(@Nullable SoundEvent snd, WeaponSlot slot) {
        if (snd == null || level().isClientSide) return;

        level().playSound(
                null,
                this.blockPosition(),
                snd,
                SoundSource.NEUTRAL,
                reloadSoundVolume(slot),
                reloadSoundPitch(slot)
        );
    }

    /**
     * Plays the shared per-shot weapon audio cue with the appropriate fire sound,
     * volume, pitch and crit state awareness.
     *
     * Why It Needs To Be Centralized: every weapon family relies on the same sound-playing
     * hooks to maintain consistent audio distances and crit markers.
     */
    public final void playFireSoundOnce(WeaponSlot slot, boolean crit) {
        if (level().isClientSide) return;

        SoundEvent s = fireSound(slot, crit);
        if (s != null) {
            // Positional audio: use blockPosition() so vanilla SoundEngine can apply distance-based attenuation.
            level().playSound(
                    null,
                    this.blockPosition(),
                    s,
                    this.getSoundSource(),
                    fireSoundVolume(slot, crit),
                    fireSoundPitch(slot, crit)
            );
        }
    }

    public final void playFireSoundOnce(WeaponSlot slot, Tf2CritType critType) {
        playFireSoundOnce(slot, critType.isCrit());
    }

    private int medicCallRecentTicks = 0;

    public void markMedicCallNow() {
        if (!level().isClientSide) medicCallRecentTicks = 40; // 2 seconds
    }

    public boolean hasRecentMedicCall() {
        return medicCallRecentTicks > 0;
    }

    /**
     * Small categorization bucket used only by the generic "enemy incoming" voice callout.
     *
     * These are not combat behavior types; they simply let mercs pick flavor-appropriate VO.
     */
    protected enum IncomingTargetFlavor {
        GENERIC,
        SPYLIKE,
        SENTRYLIKE
    }

    /**
     * Fallback entity-id hints for "spy-like" targets that may reuse similar
     * naming patterns.
     */
    private static final String[] INCOMING_SPY_ID_HINTS = new String[] {
            "_spy", "spy_", "ninja", "infiltrator", "vigil", "observer", "camera", "watcher", "_eye", "eye_"
    };

    /** Small fallback for sentry-like variants outside the formal sentry class family. */
    private static final String[] INCOMING_SENTRY_ID_HINTS = new String[] {
            "sentry", "turret", "sentinel", "monolith"
    };

    protected IncomingTargetFlavor classifyIncomingTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return IncomingTargetFlavor.GENERIC;

        // The checks run in order: class, invisibility, cloak, and the SentryLike interface take
        // priority, and the registry-id substring hints are only a fallback.
        if (target instanceof AbstractSpyEntity) return IncomingTargetFlavor.SPYLIKE;
        if (target.hasEffect(MobEffects.INVISIBILITY)) return IncomingTargetFlavor.SPYLIKE;
        if (target instanceof Player player) {
            if (CloakUtil.isCloaked(player) || CloakUtil.isSemiInvisible(player)) {
                return IncomingTargetFlavor.SPYLIKE;
            }
        }

        if (target instanceof SentryLike) {
            return IncomingTargetFlavor.SENTRYLIKE;
        }

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (id == null) return IncomingTargetFlavor.GENERIC;

        // The full namespace:path string is matched, so hints like "_eye" can also match the
        // namespace.
        String s = (id.getNamespace() + ":" + id.getPath()).toLowerCase(Locale.ROOT);

        for (String hint : INCOMING_SPY_ID_HINTS) {
            if (s.contains(hint)) return IncomingTargetFlavor.SPYLIKE;
        }
        for (String hint : INCOMING_SENTRY_ID_HINTS) {
            if (s.contains(hint)) return IncomingTargetFlavor.SENTRYLIKE;
        }

        return IncomingTargetFlavor.GENERIC;
    }

    // ===== Shared rally approach (used by incoming calls) =====
    /**
     * Shared "rally toward the announced enemy" movement assist.
     *
     * Why It Needs To Be Centralized: multiple callouts can hijack movement intent and
     * must expire/clear consistently instead of allowing stale approach orders.
     */
    @Nullable private Vec3 rallyApproachPos = null;

    private int rallyApproachTicks = 0;

    private int rallyApproachEntityId = -1;

    /**
     * Starts or refreshes approach behavior toward the given entity (tracked by entity id).
     * We path toward its current position for a short duration, and clear when combat starts.
     */
    public void beginRallyApproach(LivingEntity target, int ttlTicks) {
        if (target == null || !target.isAlive()) return;
        rallyApproachPos = target.position();
        rallyApproachEntityId = target.getId();
        rallyApproachTicks = Math.max(rallyApproachTicks, Math.max(1, ttlTicks));
    }

    public void stopRallyApproach() {
        rallyApproachPos = null;
        rallyApproachEntityId = -1;
        rallyApproachTicks = 0;
    }

    public boolean hasRallyApproach() {
        return rallyApproachTicks > 0 && rallyApproachPos != null;
    }

    @Nullable
    public Vec3 getRallyApproachPos() {
        // Update destination from the rally entity's CURRENT position if still alive.
        if (rallyApproachPos == null) return null;

        // The destination follows the live entity each time it is read. If that entity is gone,
        // the last known position is kept until the TTL expires.
        net.minecraft.world.entity.Entity e = level().getEntity(rallyApproachEntityId);
        if (e instanceof LivingEntity le && le.isAlive()) {
            rallyApproachPos = le.position();
        }
        return rallyApproachPos;
    }

    /** Tick-down + safety: if we get a real target, stop approaching and let combat logic take over. */
    protected void tickRallyApproach() {
        // If we have a real combat target, let Goals do their thing.
        if (this.getTarget() != null && isValidCombatTarget(this.getTarget())) {
            stopRallyApproach();
            return;
        }

        if (rallyApproachTicks > 0) {
            rallyApproachTicks--;
            if (rallyApproachTicks <= 0) stopRallyApproach();
        }
    }

    /* =========================
     * Incoming call + rally
     * ========================= */
    public void tryIncomingAndRally(@Nullable LivingEntity target) {
        if (level().isClientSide) return;

        // Dispensers/teleporters/sentries/banners should NOT use merc VO.
        if (this instanceof DispenserLike
                || this instanceof AbstractTeleporterEntity
                || this instanceof SentryLike
                || this instanceof AbstractTeamBannerEntity) {
            return;
        }

        if (target == null || !target.isAlive()) return;
        if (voIncomingCooldown > 0) return;

        int cdMin = incomingCooldownMin();
        int cdMax = incomingCooldownMax();
        // The cooldown is rolled before the chance check, so a failed 40 percent roll still waits
        // the full 30 to 40 seconds.
        voIncomingCooldown = net.minecraft.util.Mth.nextInt(this.getRandom(), cdMin, cdMax);

        if (this.getRandom().nextFloat() >= incomingChance()) return;

        SoundEvent snd = incomingSoundEventForTarget(target);
        playVoiceSound(snd, 0.5F);
        onCallIncomingForTarget(target);

        double r = incomingRallyRadius();
        AABB box = this.getBoundingBox().inflate(r);

        List<MercEntity> allies = level().getEntitiesOfClass(MercEntity.class, box, m ->
                m != this &&
                        m.isAlive() &&
                        m.getTF2Team() == this.getTF2Team() &&
                        !(m instanceof DispenserLike) &&
                        !(m instanceof SentryLike) &&
                        !(m instanceof AbstractTeamBannerEntity) &&
                        (m.getTarget() == null || !m.isValidCombatTarget(m.getTarget()))
        );

        for (MercEntity ally : allies) {
            // The 70-tick approach window (3 seconds plus 10 ticks) is refreshed with Math.max, so
            // a shorter new call never shortens an existing approach.
            ally.beginRallyApproach(target, 20 * 3 + 10);

            // Immediately start moving them toward the announced enemy.
            Vec3 pos = ally.getRallyApproachPos();
            if (pos != null) {
                ally.getNavigation().moveTo(pos.x, pos.y, pos.z, 1.0D);
            }

            ally.onCallHelp();
            // Allies that were rallied also have their incoming cooldown reset, so they do not
            // repeat the call right away.
            ally.voIncomingCooldown = net.minecraft.util.Mth.nextInt(ally.getRandom(), cdMin, cdMax);
        }

        // Delay help calls for a short time after an incoming call.
        helpAfterIncomingDelayTicks = 20 * 3;
    }

    /* =========================
     * Medic heal request logic
     * =========================
     */
    public void tryMedicCall(@Nullable LivingEntity curTarget) {
        if (level().isClientSide) return;
        if (voHelpCooldown > 0) return;
        if (!this.isAlive()) return;

        // The medic call triggers at or below 40 percent of max health by default; 8 of 20 HP
        // qualifies.
        if (this.getHealth() > this.getMaxHealth() * medicCallHpFraction()) return;

        // Derived mercs can add extra gating here.
        if (!medicAdditionalGate()) return;

        voHelpCooldown = net.minecraft.util.Mth.nextInt(this.getRandom(), medicCooldownMin(), medicCooldownMax());

        SoundEvent snd = medicCallSoundEvent();

        // Unhired mercs speak the medic call only half the time, but the cooldown and onCallHelp
        // happen either way.
        if (this.isHired() || this.getRandom().nextBoolean()) {
            playVoiceSound(snd, 0.5F);
        }

        onCallHelp();
    }

    /* =========================
     * Melee "dare" callout shared helper
     * ========================= */
    /**
     * Optional melee-only callout used when switching to the melee slot with a target.
     */
    protected void tryMeleeDareShout() {
        if (level().isClientSide) return;
        if (!this.isAlive()) return;

        // Derived mercs can block this in scenarios where the class shout is not allowed.
        if (!meleedareAdditionalGate()) return;

        if (this.getRandom().nextFloat() < meleedareChance()) {
            SoundEvent snd = meleedareSoundEvent();
            playVoiceSound(snd, SoundSource.NEUTRAL, 0.5F);
        }
    }

    /* =========================
     * Recent-help signaling for role systems
     * ========================= */
    private int helpCallRecentTicks = 0; // server-side; decays each tick

    /* =========================
     * Help when overwhelmed
     * ========================= */
    public void tryHelpOverwhelmedFocusAllies() {
        if (level().isClientSide) return;
        if (!this.isAlive()) return;

        // Only within the window after an incoming call
        if (voIncomingCooldown <= 0) return;
        if (helpAfterIncomingDelayTicks > 0) return;

        if (voHelpCooldown > 0) return;

        LivingEntity myTarget = this.getTarget();
        if (myTarget == null || !isValidCombatTarget(myTarget)) return;

        // Only count attackers that are actively focusing ME (no "passing by enemies")
        double r = helpScanRadius();
        List<LivingEntity> attackers = level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(r),
                e -> {
                    if (e == this || !e.isAlive()) return false;
                    if (!isValidCombatTarget(e)) return false; // teammates/allies never count
                    if (!(e instanceof Mob m)) return false;
                    // Only mobs whose current target is this merc count as attackers; players
                    // never do, because they are not Mob.
                    return m.getTarget() == this;
                }
        );

        // Strong-single condition: the only attacker is our own target and it has 150+ max HP.
        boolean strongSingleTarget = (attackers.size() == 1 && attackers.get(0) == myTarget && myTarget.getMaxHealth() >= 150.0F);
        if (!strongSingleTarget) {
            if (attackers.size() < helpAttackersMin()) return;
            float hpSum = 0.0F;
            for (LivingEntity a : attackers) hpSum += a.getMaxHealth();
            if (hpSum < helpAttackersHpSumMin()) return;
        }

        // voHelpCooldown doubles as the help-call cooldown
        voHelpCooldown = net.minecraft.util.Mth.nextInt(this.getRandom(), helpCooldownMin(), helpCooldownMax());

        SoundEvent snd = helpSoundEvent();
        playVoiceSound(snd, 0.5F);
        this.markHelpCallNow();

        // Rally nearby allies to assist!
        double rr = helpRallyRadius();
        List<MercEntity> allies = level().getEntitiesOfClass(MercEntity.class,
                this.getBoundingBox().inflate(rr),
                m -> m != this && m.isAlive() && m.getTF2Team() == this.getTF2Team()
        );

        for (MercEntity ally : allies) {
            // Allies in range are retargeted without checking whether they already had a target.
            ally.setTarget(myTarget);

            // Reset their voice cooldowns a bit
            ally.voHelpCooldown = net.minecraft.util.Mth.nextInt(ally.getRandom(), ally.helpCooldownMin(), ally.helpCooldownMax());
            ally.onCallHelp();
        }
    }

    public void markHelpCallNow() {
        if (!level().isClientSide) helpCallRecentTicks = 40; // window you filter against
    }

    public boolean hasRecentHelpCall() {
        return helpCallRecentTicks > 0;
    }

    /* =========================
     * Teammate death -> negative
     * =========================
     * Each nearby teammate death increments a counter; once it reaches the
     * threshold there is a chance to speak, and the counter always resets.
     */
    protected int teamDeathPingCount = 0;

    /** Called when a teammate dies nearby. */
    public void onTeammateDeathNearby(MercEntity dead) {
        if (level().isClientSide) return;
        if (dead == null || dead == this) return;

        // same level + faction
        if (dead.level() != this.level()) return;
        if (dead.getFactionId() != this.getFactionId()) return;

        if (this.distanceTo(dead) > (double) negativeRadius()) return;

        teamDeathPingCount++;

        // The counter resets once the threshold is reached, whether or not a line is spoken. With
        // the defaults, every fifth nearby teammate death has a 15 percent chance to speak.
        if (teamDeathPingCount >= negativeRequiredCount()) {
            if (this.getRandom().nextFloat() < negativeChance()) {
                SoundEvent snd = negativeSoundEvent();
                playVoiceSound(snd, 0.5F);
            }

            // Always reset after threshold, speak or not
            teamDeathPingCount = 0;
        }
    }

    /* =========================
     * Kill -> celebrate
     * ========================= */
    protected int killCelebrateCount = 0;

    /**
     * Shared mercenary kill reaction point.
     *
     * Every combat path should funnel through here when an enemy dies so the merc can:
     * 1) award its own kill count, 2) decide whether this kill qualifies for celebration,
     *    and 3) reset the minor-kill streak in a consistent way.
     *
     * This is deliberately centralized because celebration behavior is not weapon-only:
     * some classes speak based on slot, some on damage kind. Those decisions should all
     * diverge from one canonical kill handler.
     */
    public void onEnemyKilled(LivingEntity victim, WeaponSlot slot, DamageKind kind) {
        if (level().isClientSide) return;
        if (victim == null) return;

        // Safety: never allow an ally kill to count.
        if (this.isAlliedTo(victim)) return;

        long now = level().getGameTime();
        int vid = victim.getId();
        // One kill can be reported more than once in the same tick (for example, by several
        // pellets), and this guard counts it only once.
        if (now == lastCelebrateKillTick && vid == lastCelebrateKillEntityId) return;

        lastCelebrateKillTick = now;
        lastCelebrateKillEntityId = vid;

        // Always increment kill count on a real kill.
        incrementKillCount();

        if (!celebrateCountsFor(slot, kind)) return;

        killCelebrateCount++;

        // The counter resets whether or not the voice line plays. With the defaults, every fifth
        // qualifying kill has a 30 percent chance to speak.
        if (killCelebrateCount >= celebrateRequiredCount()) {
            if (this.getRandom().nextFloat() < celebrateChance()) {
                SoundEvent snd = celebrateSoundEvent();
                playVoiceSound(snd, 0.5F);
            }

            // Always reset after threshold, speak or not
            killCelebrateCount = 0;
        }
    }

    /**
     * Convenience wrapper for kills by explosive weapons.
     */
    public void onEnemyKilledExplosive(LivingEntity victim, WeaponSlot slot) {
        onEnemyKilled(victim, slot, DamageKind.BLAST);
    }

    /* =========================
     * Hurt sound throttle
     * ========================= */
    protected int hurtSoundCooldown = 0;

    /**
     * Don't let mercs spam the hurt sound on every hit.
     */
    @Override
    protected void playHurtSound(DamageSource source) {
        if (hurtSoundCooldown > 0) return;

        super.playHurtSound(source);
        // After each hurt sound, further ones are muted for 18 ticks.
        hurtSoundCooldown = 18; // small window to prevent stacking
    }

    private int kazotskyVoiceCooldownTicks = 0;

    /**
     * Periodic voice line while dancing the Kazotsky Kick.
     *
     * The classes still own the actual sound registration, but the repeated server-side timer,
     * interval roll, chance roll, and emitter boilerplate live in one place.
     */
    protected final void tickKazotskyDanceVoice() {
        if (this.level().isClientSide) return;
        if (!this.isAlive()) return;
        if (!this.isKazotskyDancing()) return;

        if (kazotskyVoiceCooldownTicks > 0) {
            kazotskyVoiceCooldownTicks--;
            return;
        }

        int min = Math.max(1, kazotskyDanceVoiceIntervalMin());
        int max = Math.max(min, kazotskyDanceVoiceIntervalMax());
        // The interval is rolled before the chance, so a failed roll still waits 8 to 11 seconds.
        kazotskyVoiceCooldownTicks = net.minecraft.util.Mth.nextInt(this.getRandom(), min, max);

        if (this.getRandom().nextFloat() >= kazotskyDanceVoiceChance()) return;

        SoundEvent snd = kazotskyDanceVoiceSound();
        playVoiceSound(snd, this.getSoundSource(), kazotskyDanceVoiceVolume(), kazotskyDanceVoicePitch());
    }

    // Same-tick/same-victim guard so one kill is only counted once.
    private long lastCelebrateKillTick = -1L;

    private int lastCelebrateKillEntityId = -1;

    /** Override per class to restrict which kills count toward celebration; default counts all. */
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        return true;
    }

    /* =========================
     * Spy/Combat arbiter gating helpers
     * =========================
     */
    // Whether the previous tick had a valid combat target.
    private boolean hadValidTargetLastTick = false;

    /** Short post-combat window so spies don't instantly accept a share. Set in ticks (20 TPS). */
    private int shareIgnoreTicks = 0;

    public void startShareIgnore(int ticks) {
        if (!level().isClientSide) shareIgnoreTicks = Math.max(0, ticks);
    }

    public boolean isShareIgnoreActive() { return shareIgnoreTicks > 0; }

    /** Called when combat ends to give a brief window where shares are ignored */
    protected void onEnterShareIgnoreWindow() {
        // Server-only: ask the SandvichShareManager to remove any pending deliveries.
        if (!level().isClientSide) {
            try {
                // Any failure in the share manager is swallowed so that tick processing goes on.
                SandvichShareManager.clearAnyFor(this);
            } catch (Throwable ignored) {}
        }
    }

    /* =========================
     * Target checks
     * =========================
     */
    public boolean isValidCombatTarget(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        if (!le.isAlive()) return false;

        // 1) Never ally-hit
        if (isAlliedTo(le)) return false;

        /* =========================
         * Team Banner immunity
         * ========================= */
        if (le instanceof AbstractTeamBannerEntity) {
            if (!ModCommonConfig.COMMON.mobs.teamBanner.mercsAttackBanner.get()) {
                return false;
            }
        }

        // Reanimators are non-combat entities.
        if (le instanceof ReanimatorEntity) return false;

        /* =========================
         * Spy disguised & invisible rule
         * =========================
         * If the spy is invisible and disguised, ignore it - unless it's on fire.
         */
        if (le instanceof AbstractSpyEntity spy) {
            // A disguised spy under invisibility is ignored unless it is burning.
            if (spy.isInvisibilityWatchActive() && spy.isDisguised() && !spy.isOnFire()) {
                return false;
            }
        }

        /* =========================
         * Creative / Spectator immunity
         * ========================= */
        if (le instanceof net.minecraft.world.entity.player.Player p) {
            if (p.isCreative() || p.isSpectator()) return false;
        }

        /* =========================
         * Teams
         * ========================= */
        Tf2Team myTeam = Tf2Teams.getTeam(this);
        Tf2Team hisTeam = Tf2Teams.getTeam(le);

        // If either side is NONE, only the class-specific exclusion check applies.
        if (myTeam == Tf2Team.NONE || hisTeam == Tf2Team.NONE) {
            return !isExplicitlyInvalidTarget(le);
        }

        // Normal team rules apply
        if (hisTeam == myTeam) return false;

        return true;
    }

    /**
     * Subclass-specific targeting sanity check, used when either side has no team.
     * Default: false (no extra restrictions).
     */
    protected boolean isExplicitlyInvalidTarget(LivingEntity candidate) { return false; }

    /**
     * Checks the config "always valid targets" list.
     */
    public static boolean isAlwaysValidTarget(Entity entity) {
        if (entity == null) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (key == null) return false;

        String id = key.toString();
        // Blank entries are skipped and the others are trimmed before an exact match against the
        // full namespace:path id.
        return ModCommonConfig.COMMON.general.alwaysValidTargets.get().stream()
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .anyMatch(id::equals);
    }

    /* =========================
     * Forced-target aggression handling
     * =========================
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean r = super.hurt(source, amount);

        Entity a = source.getEntity();
        // Retaliation runs even when super.hurt rejected the damage, because the result is only
        // returned afterwards.
        if (a instanceof LivingEntity attacker && isValidCombatTarget(attacker)) {

            // Successive hits/projectiles keep the short combat-blocker alive.
            if (distanceTo(attacker) <= 4.0D) closeCombatReloadInterruptTicks = 20;

            // In passive mode only forced targets provoke retaliation; other modes always switch
            // to the attacker. setTarget may still refuse while the merc is dancing.
            if (getAggroMode() == AggroMode.PASSIVE) {
                if (isForcedTarget(attacker)) setTarget(attacker);
            } else {
                setTarget(attacker);
            }
        }
        return r;
    }

    /**
     * Kazotsky mode is intentionally target-proof.
     *
     * Setting a target from any source while dancing clears the target instead of
     * waking the goals back up.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // While dancing, every non-null target is replaced with null on the server, so no goal or
        // damage handler can pull the merc out of the dance.
        if (!this.level().isClientSide && this.isKazotskyDancing() && target != null) {
            super.setTarget(null);
            return;
        }
        super.setTarget(target);
    }


    /* =========================
     * Combat orbiting helpers
     * =========================
     */
    public boolean shouldSuppressCombatGoal() { return false; }

    public boolean usesCombatOrbiting(WeaponSlot slot) { return false; }

    /* =========================
     * Banner team + navigation memory
     * =========================
     */
    // Banner escort state is kept on the mercenary so the recovery AI can resume exactly where it left off.
    private int bannerPathStage = 0;
    private int bannerPathFailedRecoveries = 0;
    private int bannerPathStuckTicks = 0;
    private int bannerPathTeleportCooldown = 0;
    @Nullable
    private BlockPos bannerPathLastFailedCheckpointPos;

    @Nullable
    private UUID homeBannerId;

    /* =========================
     * Teleporter travel routing
     * =========================
     * Temporary block applied when a traveler should not use a teleporter
     * (e.g. right after a successful warp).
     */
    private int teleportRouteBlockedUntilTick;

    // Register a banner as this mercenary's designated home position.
    public void setHomeBanner(@Nullable AbstractTeamBannerEntity banner) {
        if (banner == null) this.homeBannerId = null;
        else this.homeBannerId = banner.getUUID();
    }

    /** Looks up the currently loaded home banner (server-side only). */
    @Nullable
    public AbstractTeamBannerEntity getHomeBanner() {
        if (this.homeBannerId == null) return null;
        if (this.level() instanceof ServerLevel serverLevel) {
            Entity e = serverLevel.getEntity(this.homeBannerId);
            if (e instanceof AbstractTeamBannerEntity banner && banner.isAlive()) return banner;
            return null;
        }
        return null;
    }

    // Banner-pathing accessors consolidate the stuck/recovery state instead of
    // sprinkling direct field writes across the banner-follow AI code.
    public int getBannerPathStage() {
        return bannerPathStage;
    }

    public void setBannerPathStage(int stage) {
        this.bannerPathStage = Math.max(0, stage);
    }

    public int getBannerPathFailedRecoveries() {
        return bannerPathFailedRecoveries;
    }

    public void setBannerPathFailedRecoveries(int value) {
        this.bannerPathFailedRecoveries = Math.max(0, value);
    }

    public void incrementBannerPathFailedRecoveries() {
        this.bannerPathFailedRecoveries++;
    }

    public int getBannerPathStuckTicks() {
        return bannerPathStuckTicks;
    }

    public void setBannerPathStuckTicks(int value) {
        this.bannerPathStuckTicks = Math.max(0, value);
    }

    public void incrementBannerPathStuckTicks() {
        this.bannerPathStuckTicks++;
    }

    /**
     * Clears banner-path progress state without discarding which stage the merc
     * is currently trying to reach.
     *
     * @apiNote This preserves the current assigned stage but wipes failure counters and the
     * cached last-failed checkpoint so subsequent recovery logic starts from a clean baseline.
     */
    public void resetBannerPathProgressState() {
        this.bannerPathFailedRecoveries = 0;
        this.bannerPathStuckTicks = 0;
        this.bannerPathLastFailedCheckpointPos = null;
    }

    public int getBannerPathTeleportCooldown() {
        return bannerPathTeleportCooldown;
    }

    public void setBannerPathTeleportCooldown(int value) {
        this.bannerPathTeleportCooldown = Math.max(0, value);
    }

    public boolean hasBannerPathTeleportCooldown() {
        return bannerPathTeleportCooldown > 0;
    }

    @Nullable
    public BlockPos getBannerPathLastFailedCheckpointPos() {
        return bannerPathLastFailedCheckpointPos;
    }

    public void setBannerPathLastFailedCheckpointPos(@Nullable BlockPos pos) {
        this.bannerPathLastFailedCheckpointPos = (pos == null) ? null : pos.immutable();
    }

    /**
     * Forces a respawned merc back to the opening banner-path stage instead of carrying over
     * a dead entity's mid-route progress, and clears leftover motion.
     */
    public void resetBannerPathStateForRespawn() {
        resetBannerPathProgressState();
        setBannerPathStage(0);
        setBannerPathTeleportCooldown(0);
        setDeltaMovement(Vec3.ZERO);
        this.hasImpulse = false;
        this.hurtMarked = false;
        this.fallDistance = 0.0F;
    }

    /* =========================
     * Ownership-aware death loot
     * =========================
     * - Hired mercs (with mob loot enabled) drop their armor, except items with Curse of Vanishing,
     *   plus part of the hire cost.
     * - Otherwise armor slots are cleared so no armor drops.
     */
    @Override
    public void die(DamageSource cause) {
        // The death message is captured before super.die, because the combat tracker may be reset
        // during death processing.
        Component deathMessage = this.getCombatTracker().getDeathMessage();

        // If hired and mobLoot is allowed, drop all equipped armor.
        if (this.isHired() && !this.level().isClientSide && this.level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {

            // Drop all armor, but respect VANISHING_CURSE to prevent exploitation.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.isArmor()) {
                    ItemStack st = this.getItemBySlot(slot);
                    if (st.isEmpty()) continue;

                    // Curse of Vanishing armor is removed without dropping, but it is still
                    // cleared from the slot so vanilla death drops cannot spawn it.
                    if (MercEnchantmentUtil.hasVanishingCurse(this, st)) {
                        this.setItemSlot(slot, ItemStack.EMPTY);
                    } else {
                        this.spawnAtLocation(st);
                        this.setItemSlot(slot, ItemStack.EMPTY);
                    }
                }
            }

            dropHireItemRefundOnDeath();
        }

        else {
            // Clear armor so it doesn't drop naturally.
            if (!this.level().isClientSide) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (slot.isArmor()) this.setItemSlot(slot, ItemStack.EMPTY);
                }
            }
        }

        super.die(cause);

        // Supply items drop after super.die on the server, regardless of hire status or the
        // mob-loot rule.
        dropAmmoSupplyOnDeath();

        // Send the death message to the owning player after super.die(),
        // gated by the vanilla showDeathMessages gamerule.
        if (this.dead && !this.level().isClientSide && this.level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            if (this.getOwner() instanceof ServerPlayer sp) {
                sp.sendSystemMessage(deathMessage);
            }
        }

        stopAllActionsOnDeath();

        // Minor morale signal to nearby faction mercs.
        // Throttled on the receiver side so a streak of deaths does not mass-spam VO.
        if (!this.level().isClientSide) {
            double r = negativeRadius();
            List<MercEntity> allies = this.level().getEntitiesOfClass(MercEntity.class,
                    this.getBoundingBox().inflate(r),
                    m -> m != this && m.isAlive() && m.getFactionId() == this.getFactionId()
            );
            for (MercEntity ally : allies) {
                ally.onTeammateDeathNearby(this);
            }
        }
    }

    /**
     * Death cleanup entry that unbinds firing/reload/navigation state so the corpse
     * does not keep in-flight gameplay hooks running on subsequent ticks.
     *
     * Called from die() so every merc class stops together.
     */
    protected void stopAllActionsOnDeath() {
        // Close any active weapon state so held-down input cannot produce a shot after the
        // entity has already entered its death handling.
        setCombatTrigger(false);
        resetTargetVisibilityFireBlock();
        // These are also cleared directly, because setCombatTrigger only edits the synced flags on
        // the edge from held to released.
        triggerHeld = false;    // Forces internal trigger logic to OFF immediately
        warmupTicksLeft = 0;    // Clears any pending fire warmup (prevents delayed hit)
        fireIntervalLeft = 0;   // Clears fire rate cooldowns
        if (!this.level().isClientSide) {
            this.entityData.set(DATA_WEAPON_WARMING, false);
            this.entityData.set(DATA_WEAPON_FIRING, false);
        }
        // AI and Navigation
        this.getNavigation().stop();
        this.setTarget(null);
        this.setAggressive(false);
        // Animation Reset
        this.swinging = false;  // Stops arm-swing animations
        setReloading(false); // Clear reload state so it doesn't get "stuck" in a posture
        // Zero is ReloadStage.NONE.ordinal().
        setReloadStage(0);
    }

    /* =========================
     * Shared Traversal State
     * ========================= */
    /**
     * Global cooldown that prevents traversal logic from instantly reusing a teleporter
     * immediately after arriving on the other side.
     */
    public boolean canUseTeleporterRoutes() {
        // tickCount starts at zero and the block field defaults to zero, so teleporters can be
        // used from the first tick.
        return this.tickCount >= teleportRouteBlockedUntilTick;
    }

    /**
     * Postpones teleporter usage for a few ticks.
     */
    public void blockTeleporterRoutesFor(int ticks) {
        // The block is measured in this entity's tickCount, takes the later of the current and new
        // deadlines, and lasts at least one tick.
        teleportRouteBlockedUntilTick = Math.max(teleportRouteBlockedUntilTick, this.tickCount + Math.max(1, ticks));
    }

    /* =========================
     * Subclass Hooks
     * ========================= */
    public void onWarmupStart(WeaponSlot slot) {
    }

    public void onWarmupStop(WeaponSlot slot) {
    }

    public void onFireTick(WeaponSlot slot, LivingEntity target) {}

    public void onFireStop(WeaponSlot slot) {}

    public void onCrit(WeaponSlot slot) {}

    public void onKill(LivingEntity victim) {}

    public void onOutOfAmmo(WeaponSlot slot) {}

    public void onCallIncoming() {}

    public void onCallHelp() {}

    /* =========================
     * Base merc server-side upkeep hooks
     * =========================
     */
    @Override
    public void aiStep() {
        this.updateSwingTime();
        this.updateNoActionTime();
        super.aiStep();
    }

    /**
     * Accumulates `noActionTime` faster while the merc stands in bright light,
     * similar to vanilla monsters.
     */
    protected void updateNoActionTime() {
        float f = this.getLightLevelDependentMagicValue();
        if (f > 0.5F) {
            // Together with the vanilla increment in aiStep, idle time grows faster whenever the
            // light value is above 0.5.
            this.noActionTime += 2;
        }
    }

    /* =========================
     * Natural despawn policy
     * ========================= */
    /** Tracks whether this mercenary came from natural spawning instead of a player-owned or persistent source. */
    public boolean isNaturalSpawned() {
        return this.entityData.get(DATA_NATURAL_SPAWNED);
    }

    public void setNaturalSpawned(boolean value) {
        this.entityData.set(DATA_NATURAL_SPAWNED, value);
    }

    /**
     * Natural despawn is intentionally conservative.
     *
     * Only naturally spawned, unhired, unnamed mercs that are not riding, carrying
     * passengers or leashed may despawn.
     */
    public boolean canNaturalDespawn() {
        // Any one of these conditions keeps the merc, so hired, named, riding, ridden or leashed
        // mercs never despawn naturally.
        if (!this.isNaturalSpawned()) return false;
        if (this.isHired()) return false;
        if (this.hasCustomName()) return false;
        if (this.isPassenger()) return false;
        if (this.isVehicle()) return false;
        if (this.isLeashed()) return false;

        return true;
    }

    /** Far-away removal follows the natural despawn policy. */
    public boolean removeWhenFarAway(double distanceToClosestPlayerSquared) {
        // The squared distance is ignored; removal depends only on the natural despawn policy.
        return this.canNaturalDespawn();
    }

    /**
     * Mercs that may not naturally despawn always require persistence;
     * otherwise the vanilla rule applies.
     */
    @Override
    public boolean requiresCustomPersistence() {
        // Mercs that cannot despawn naturally always report persistence.
        if (!canNaturalDespawn()) return true;
        return super.requiresCustomPersistence();
    }

    /**
     * Whether mercs despawn in Peaceful difficulty, as configured.
     */
    protected boolean shouldDespawnInPeaceful() {
        return ModCommonConfig.COMMON.general.mercDespawnInPeaceful.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        this.playSound(SoundEvents.ZOMBIE_STEP, 0.2F, 1.0F);
    }

    @Override
    public int getMaxHeadYRot() { return 10; }

    @Override
    public int getMaxHeadXRot() { return 180; }
}
