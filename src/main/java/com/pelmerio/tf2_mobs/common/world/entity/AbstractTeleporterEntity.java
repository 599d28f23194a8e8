/*
 * Runs a teleporter building that works either as an entrance or as an exit, paired by owner UUID
 * and a numeric link id through a per-level TeleporterRegistry. An exit registers itself and
 * mirrors the visual state that an entrance pushes to it. Each server tick, an entrance looks up
 * its primary exit and keeps both chunks force-loaded. It counts how long one entity has stood on
 * the pad and moves that entity to the exit, then runs a level-dependent cooldown. Build level,
 * construction countdown, upgrade progress, link id and exit flag live in synced entity data, so
 * client rendering and sounds follow server changes, and they are saved to NBT. Wrench-style
 * interactions remove sappers, finish construction, repair and add upgrade points.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.sound.TeleporterSoundController;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.misc.TeleporterRegistry;
import com.pelmerio.tf2_mobs.common.registry.ModChunkTickets;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.BuildingRepairInteractionHelper;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Abstract base for the teleporter building; subclasses only have to supply getTeamNameColor. AI,
 * pushing, knockback, potions, freezing and drowning are all disabled further down.
 */
public abstract class AbstractTeleporterEntity extends MercEntity implements GeoEntity {

    protected final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // -------------------- synced data --------------------

    protected static final EntityDataAccessor<Integer> DATA_BUILD_LEVEL =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.INT);

    /**
     * Remaining construction ticks. It counts down while the build level is 0; at zero the
     * building becomes level 1.
     */
    protected static final EntityDataAccessor<Integer> DATA_CONSTRUCT_TICKS =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.INT);

    /**
     * Upgrade points toward the next level, kept in 0..7. The eighth point raises the level
     * instead of being stored.
     */
    protected static final EntityDataAccessor<Integer> DATA_UPGRADE_PROGRESS =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.INT);

    /**
     * Synced flag for a sapper being attached. While it is set the teleporter cannot send, and it
     * reports VIS_UNLINKED.
     */
    protected static final EntityDataAccessor<Boolean> DATA_SAPPED_VISUAL =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Link channel shared by an entrance and its exit. Together with the owner UUID it forms the
     * registry key, and it is never negative.
     */
    protected static final EntityDataAccessor<Integer> DATA_LINK_ID =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.INT);

    /**
     * True for an exit pad, false for an entrance. Only entrances run the dwell and teleport
     * logic.
     */
    protected static final EntityDataAccessor<Boolean> DATA_IS_EXIT =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.BOOLEAN);

    // 0=unlinked, 1=cooldown, 2=ready
    protected static final EntityDataAccessor<Integer> DATA_VISUAL_STATE =
            SynchedEntityData.defineId(AbstractTeleporterEntity.class, EntityDataSerializers.INT);

    /**
     * Level 0 is the construction state, so LEVEL_MIN and LEVEL_CONSTRUCTION are the same value.
     * Built teleporters range from 1 to 3.
     */
    public static final int LEVEL_CONSTRUCTION = 0;
    public static final int LEVEL_MIN = 0;
    public static final int LEVEL_MAX = 3;

    /**
     * 240 ticks. Each call to beginChunkHoldDefault refreshes a hold to at least this long, so a
     * linked entrance keeps its chunks forced for 240 ticks after its last refresh.
     */
    private static final int CHUNK_HOLD_DEFAULT_TICKS = 20 * 12;

    public static final int VIS_UNLINKED = 0;
    public static final int VIS_COOLDOWN = 1;
    public static final int VIS_READY = 2;

    /**
     * Number of consecutive server ticks one entity must stay the chosen candidate before it is
     * teleported.
     */
    private static final int DWELL_TICKS_REQUIRED = 20;

    /**
     * Cooldowns after a send: 200 ticks at level 1, 100 at level 2 and 60 at level 3.
     */
    private static final int COOLDOWN_L1 = 10 * 20;
    private static final int COOLDOWN_L2 = 5 * 20;
    private static final int COOLDOWN_L3 = 3 * 20;

    /**
     * Ticks of cooldown left on an entrance. It is zeroed whenever the entrance is unlinked,
     * sapped or still under construction.
     */
    private int cooldownTicks = 0;

    /**
     * Entity id of the current dwell candidate and how many ticks it has been chosen in a row. An
     * id of -1 means there is no candidate.
     */
    private int dwellEntityId = -1;
    private int dwellTicks = 0;

    /**
     * Ticks since an entrance last pushed a visual state to this exit. After 40 ticks the exit
     * falls back to VIS_UNLINKED.
     */
    private int exitLastSyncTicks = 0;
    /**
     * Chunk ticket held for the exit's chunk, tracked separately from the ticket on this
     * teleporter's own chunk so each can be released on its own.
     */
    private int remoteHoldTicks = 0;
    @Nullable private ChunkPos remoteHeldChunkPos = null;
    private boolean remoteChunkTicketActive = false;

    /**
     * Chunk ticket on this teleporter's own chunk, together with the ticks left before it is
     * released.
     */
    private int chunkHoldTicks = 0;
    @Nullable private ChunkPos heldChunkPos = null;
    private boolean chunkTicketActive = false;

    @Nullable
    protected UUID ownerUuid = null;
    /**
     * Runtime entity id of the owner, or -1 when it is unknown. It is filled in lazily by
     * onLoadedOwnerFixup.
     */
    protected int ownerIdCache = -1;

    /**
     * Placement order key built in onAddedToLevel. A value of 0 means none has been assigned yet.
     */
    private long placedOrder = 0L;
    /**
     * Last visual state seen on the server. Comparing against it detects the change to READY so
     * the ready sound plays once per transition.
     */
    private int lastVisualStateServer = VIS_UNLINKED;

    /**
     * Client-only sound driver. It is created lazily on the first client tick.
     */
    @OnlyIn(Dist.CLIENT)
    private TeleporterSoundController<AbstractTeleporterEntity> sfxController;

    /**
     * The teleporter is given the primary weapon slot, awards no experience and is kept subject to
     * gravity.
     */
    protected AbstractTeleporterEntity(EntityType<? extends AbstractTeleporterEntity> type, Level level) {
        super(type, level);
        this.setActiveSlot(WeaponSlot.PRIMARY);
        this.xpReward = 0;
        this.setNoGravity(false);
    }

    /**
     * Full knockback resistance and zero movement speed keep the building stationary. The max
     * health here is replaced per level by applyLevelStats from config.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /**
     * Defaults: build level 0 with a 160-tick construction countdown, link id 0, entrance mode and
     * the unlinked visual state.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        builder.define(DATA_BUILD_LEVEL, LEVEL_CONSTRUCTION);
        builder.define(DATA_CONSTRUCT_TICKS, 8 * 20);
        builder.define(DATA_UPGRADE_PROGRESS, 0);
        builder.define(DATA_SAPPED_VISUAL, false);

        builder.define(DATA_LINK_ID, 0);
        builder.define(DATA_IS_EXIT, false);
        builder.define(DATA_VISUAL_STATE, VIS_UNLINKED);
    }

    /**
     * The raw synced value is clamped to 0..2, so callers never see an out-of-range state.
     */
    public int getVisualState() {
        return Mth.clamp(this.entityData.get(DATA_VISUAL_STATE), VIS_UNLINKED, VIS_READY);
    }

    public void setVisualState(int v) {
        this.entityData.set(DATA_VISUAL_STATE, Mth.clamp(v, VIS_UNLINKED, VIS_READY));
    }

    public int getLinkId() {
        return Math.max(0, this.entityData.get(DATA_LINK_ID));
    }

    public boolean isExitMode() {
        return this.entityData.get(DATA_IS_EXIT);
    }

    public long getPlacedOrder() {
        return this.placedOrder;
    }

    /**
     * Does nothing on the client, or when the clamped id equals the current one. The owner, id and
     * exit flag are captured before the write so the registry's onExitKeyChanged receives the
     * values from before the change.
     */
    public void serverSetLinkId(int newId) {
        if (this.level().isClientSide) return;

        newId = Math.max(0, newId);

        UUID ownerBefore = getOwnerUuid();
        int idBefore = getLinkId();
        boolean wasExitBefore = isExitMode();

        if (newId == idBefore) return;

        this.entityData.set(DATA_LINK_ID, newId);

        TeleporterRegistry reg = getRegistryServer();
        if (reg != null) {
            reg.onExitKeyChanged(this, ownerBefore, idBefore, wasExitBefore);
        }
    }

    /**
     * Same pattern as serverSetLinkId. It is a no-op on the client or when the flag is unchanged,
     * and otherwise it reports the pre-change key to the registry.
     */
    public void serverSetExitMode(boolean exit) {
        if (this.level().isClientSide) return;

        UUID ownerBefore = getOwnerUuid();
        int idBefore = getLinkId();
        boolean wasExitBefore = isExitMode();

        if (exit == wasExitBefore) return;

        this.entityData.set(DATA_IS_EXIT, exit);

        TeleporterRegistry reg = getRegistryServer();
        if (reg != null) {
            reg.onExitKeyChanged(this, ownerBefore, idBefore, wasExitBefore);
        }
    }

    public int getBuildLevel() {
        return Mth.clamp(this.entityData.get(DATA_BUILD_LEVEL), LEVEL_MIN, LEVEL_MAX);
    }

    /**
     * Only acts when the clamped level actually changes. Level 0 takes level 1 health stats, and
     * refreshDimensions is needed because the construction hitbox is taller than the built one.
     */
    public void setBuildLevel(int lvl) {
        int cl = Mth.clamp(lvl, LEVEL_MIN, LEVEL_MAX);
        if (cl != getBuildLevel()) {
            this.entityData.set(DATA_BUILD_LEVEL, cl);
            applyLevelStats(Math.max(1, cl == LEVEL_CONSTRUCTION ? 1 : cl));
            this.refreshDimensions();
        }
    }

    public int getUpgradeProgress() {
        return Mth.clamp(this.entityData.get(DATA_UPGRADE_PROGRESS), 0, 7);
    }

    public void setUpgradeProgress(int p) {
        this.entityData.set(DATA_UPGRADE_PROGRESS, Mth.clamp(p, 0, 7));
    }

    /**
     * Sets max health from the teleporter config for levels 2 and 3; any other value, including 1,
     * uses the level 1 setting. The value is floored at 1.0, and current health is lowered if it
     * now exceeds the new maximum, but it is never raised.
     */
    protected void applyLevelStats(int lvl) {
        AttributeInstance inst = this.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return;

        ModCommonConfig.Teleporter cfg = ModCommonConfig.COMMON.mobs.buildings.teleporter;
        double hp;
        switch (lvl) {
            case 2 -> hp = cfg.maxHealthLvl2.get();
            case 3 -> hp = cfg.maxHealthLvl3.get();
            default -> hp = cfg.maxHealthLvl1.get();
        }

        hp = Math.max(1.0, hp);
        inst.setBaseValue(hp);

        if (this.getHealth() > hp) this.setHealth((float) hp);
    }

    /**
     * On the client, a synced build-level change must rebuild the hitbox, because
     * getDefaultDimensions depends on it.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(DATA_BUILD_LEVEL)) {
            this.refreshDimensions();
        }
    }

    /**
     * A construction-state pad is 0.45 tall, while a built pad is 0.2 tall; both are 0.9 wide.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getBuildLevel() == LEVEL_CONSTRUCTION
                ? EntityDimensions.scalable(0.9f, 0.45f).withEyeHeight(0.27f)
                : EntityDimensions.scalable(0.9f, 0.2f).withEyeHeight(0.12f);
    }

    @Override
    protected void registerGoals() {
        // none
    }

    /**
     * On the server, this records the current visual state so no ready sound fires for the initial
     * state. It also runs the owner hook and syncs the exit registration.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        onLoadedOwnerFixup();

        if (!this.level().isClientSide) {
            this.lastVisualStateServer = getVisualState();

            onOwnerAvailableOnServer(getOwnerEntityServer());

            refreshExitRegistrationServer();

            // Only set when no saved order exists. The game time goes in the high bits and the low
            // 16 bits of the entity id in the low bits; for example, game time 1000 and id 70000
            // give 65536000 | 4464 = 65540464.
            if (this.placedOrder <= 0L) {
                long gt = this.level().getGameTime();
                this.placedOrder = (gt << 16) | (this.getId() & 0xFFFFL);
            }
        }
    }

    /**
     * Hook for subclasses, called once on the server when the teleporter is added to the level.
     * The owner passed in is null if the owner is not loaded.
     */
    protected void onOwnerAvailableOnServer(@Nullable Entity owner) {}

    @Override
    public void tick() {
        super.tick();

        // A dead or removed teleporter releases its chunk tickets and leaves the exit registry,
        // then skips all further logic.
        if (!this.isAlive() || this.isDeadOrDying() || this.isRemoved()) {
            this.setCombatTrigger(false);
            if (!this.level().isClientSide) {
                endChunkHold();
                TeleporterRegistry reg = getRegistryServer();
                if (reg != null) reg.unregisterExit(this);
            }
            return;
        }

        // The building never stays on fire.
        if (this.isOnFire()) this.clearFire();

        // The client only drives sounds; all state changes happen on the server below.
        if (this.level().isClientSide) {
            if (sfxController == null) sfxController = new TeleporterSoundController<>(this);
            sfxController.clientTick();
            return;
        }

        // Order matters here. The remote hold ticks down first, the teleporter logic may refresh
        // both holds, and the own-chunk hold ticks down last.
        if (!this.level().isClientSide) {

            tickRemoteChunkHold();
            serverTickTeleporter();
            tickChunkHold();

            // Horizontal motion is zeroed every tick so the pad cannot slide, while vertical
            // motion is kept so it can still fall.
            Vec3 v = this.getDeltaMovement();
            this.setDeltaMovement(0.0, v.y, 0.0);

            // An exit re-reports its position to the registry once per 20 ticks, so entrances see
            // a current chunk even if it moved.
            if (isExitMode() && (this.tickCount % 20 == 0)) {
                TeleporterRegistry reg = getRegistryServer();
                if (reg != null) reg.refreshExitPosition(this);
            }

            // During construction, health rises by 15/160 = 0.09375 per tick up to a cap of 15.
            // When the countdown reaches 0 the pad becomes level 1 at full health and applies any
            // stored restore data.
            if (getBuildLevel() == LEVEL_CONSTRUCTION) {
                int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
                if (left > 0) {
                    float maxL1 = 15.0f;
                    float healPerTick = maxL1 / 160.0f;
                    this.setHealth(Math.min(maxL1, this.getHealth() + healPerTick));
                    this.entityData.set(DATA_CONSTRUCT_TICKS, left - 1);
                } else {
                    setBuildLevel(1);
                    this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));
                    tryApplyPendingRestoreAfterConstruction();
                }
            }

            // When an entrance's state changes to READY, the ready sound plays on both the
            // entrance and its loaded exit. Exits never trigger it themselves.
            int now = getVisualState();
            if (now != this.lastVisualStateServer) {
                if (now == VIS_READY && !isExitMode()) {
                    playTeleReadyServer();
                    AbstractTeleporterEntity other = getLinkedOtherTeleporterServer();
                    if (other != null) other.playTeleReadyServer();
                }
                this.lastVisualStateServer = now;
            }

            this.setCombatTrigger(false);
            this.setTarget(null);
        }
    }

    /**
     * Returns the primary loaded exit for this entrance's owner and link id. It is null for exits,
     * on the client, without an owner, or when the registry has no loaded exit.
     */
    @Nullable
    private AbstractTeleporterEntity getLinkedOtherTeleporterServer() {
        if (!(this.level() instanceof ServerLevel sl)) return null;
        UUID owner = getOwnerUuid();
        if (owner == null) return null;
        int id = getLinkId();
        TeleporterRegistry reg = TeleporterRegistry.get(sl);
        if (!isExitMode()) {
            return reg.getPrimaryExitEntityLoaded(owner, id);
        }
        return null;
    }

    /**
     * Applies saved building NBT after construction ends. load() overwrites owner and faction, so
     * both are captured first and put back afterwards, and the exit registration is refreshed
     * because link id and exit mode may have changed.
     */
    private void tryApplyPendingRestoreAfterConstruction() {
        if (this.level().isClientSide) return;
        if (!Tf2BuildingBoxNbt.hasPendingRestore(this)) return;

        CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
        CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);

        UUID ownerBefore = this.ownerUuid;
        int factionBefore = this.getFactionId();

        this.load(patched);

        this.setFactionId(factionBefore);
        if (ownerBefore != null) this.setOwnerUuid(ownerBefore);

        this.refreshDimensions();
        onLoadedOwnerFixup();
        refreshExitRegistrationServer();
    }

    /**
     * Restarts the construction state with at least one tick left. Health is set just above zero
     * so the building counts as alive but starts nearly empty.
     */
    public void startConstruction(int totalTicks) {
        int t = Math.max(1, totalTicks);
        setBuildLevel(LEVEL_CONSTRUCTION);
        applyLevelStats(1);
        this.setHealth(0.001f);
        this.entityData.set(DATA_CONSTRUCT_TICKS, t);
    }

    /**
     * Speeds up construction from outside. It is ignored on the client, for non-positive amounts,
     * or once the building is built.
     */
    public void addConstructionProgressTicks(int ticks) {
        if (ticks <= 0) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION) return;
        if (this.level().isClientSide) return;

        int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
        // Extra progress cannot push the countdown below zero. Reaching zero here also applies any
        // pending restore.
        int now = Math.max(0, left - ticks);
        this.entityData.set(DATA_CONSTRUCT_TICKS, now);

        if (now == 0) {
            setBuildLevel(1);
            this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));
            tryApplyPendingRestoreAfterConstruction();
        }
    }

    public boolean isSapperVisualActive() {
        return this.entityData.get(DATA_SAPPED_VISUAL);
    }

    public void setSapperVisualActive(boolean v) {
        this.entityData.set(DATA_SAPPED_VISUAL, v);
    }

    /**
     * The pad is solid, so entities can collide with it, but it pushes nothing and cannot be
     * pushed, except by fluids.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void pushEntities() { }

    @Override
    public void push(Entity other) { }

    @Override
    public boolean canBeCollidedWith() { return true; }

    @Override
    public boolean isAffectedByPotions() { return false; }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) { return false; }

    @Override
    public void knockback(double strength, double x, double z) { }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) { }

    @Override
    public boolean canFreeze() { return false; }

    @Override
    public boolean canDrownInFluidType(FluidType type) { return false; }

    @Override
    public boolean isPushedByFluid() { return true; }

    @Override
    public boolean acceptsDispenserEffects() { return false; }

    // -------------------- owner helpers --------------------

    public void setOwner(@Nullable Entity e) {
        // A null owner clears both the UUID and the id cache. A real owner fills both and copies
        // its faction when it is a MercEntity loaded on the server.
        if (e == null) {
            this.ownerUuid = null;
            this.ownerIdCache = -1;
        } else {
            this.ownerUuid = e.getUUID();
            this.ownerIdCache = e.getId();
            alignTeamWithOwnerFromOwner();
        }
    }

    /**
     * Clears the id cache because the old runtime id may belong to a different entity;
     * onLoadedOwnerFixup refills it.
     */
    public void setOwnerUuid(@Nullable UUID id) {
        this.ownerUuid = id;
        this.ownerIdCache = -1;
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public boolean isOwnedBy(@Nullable UUID id) {
        return ownerUuid != null && ownerUuid.equals(id);
    }

    /**
     * Returns null on the client, without an owner, or when the owner is not loaded in this server
     * level.
     */
    @Nullable
    protected Entity getOwnerEntityServer() {
        if (ownerUuid == null) return null;
        Level lvl = this.level();
        if (lvl instanceof ServerLevel sl) return sl.getEntity(ownerUuid);
        return null;
    }

    /**
     * Resolves the owner's runtime id only when the cache is still -1, then adopts the owner's
     * faction if possible.
     */
    public void onLoadedOwnerFixup() {
        if (ownerUuid != null && ownerIdCache < 0 && this.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(ownerUuid);
            this.ownerIdCache = (e != null ? e.getId() : -1);
        }
        alignTeamWithOwnerFromOwner();
    }

    protected void alignTeamWithOwnerFromOwner() {
        Entity e = getOwnerEntityServer();
        if (e instanceof MercEntity merc) this.setFactionId(merc.getFactionId());
    }

    /**
     * The id cache is written even when it is -1. OwnerUUID is only written when an owner exists,
     * and a missing key reads back as null.
     */
    public void writeOwnerNbt(CompoundTag tag) {
        if (this.ownerUuid != null) tag.putUUID("OwnerUUID", this.ownerUuid);
        tag.putInt("OwnerIdCache", this.ownerIdCache);
    }

    public void readOwnerNbt(CompoundTag tag) {
        this.ownerUuid = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        this.ownerIdCache = tag.contains("OwnerIdCache") ? tag.getInt("OwnerIdCache") : -1;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        writeOwnerNbt(tag);
        tag.putInt("TeleLevel", getBuildLevel());
        tag.putInt("TeleConstrTicks", this.entityData.get(DATA_CONSTRUCT_TICKS));
        tag.putInt("TeleUpgProg", getUpgradeProgress());
        tag.putBoolean("TeleSappedVis", isSapperVisualActive());
        tag.putFloat("TeleHP", this.getHealth());

        tag.putInt("TeleLinkId", getLinkId());
        tag.putBoolean("TeleExit", isExitMode());

        tag.putLong("TelePlacedOrder", this.placedOrder);
    }

    /**
     * The build level is written straight into synced data rather than through setBuildLevel,
     * whose unchanged-level guard could skip the stat update. applyLevelStats is therefore called
     * explicitly afterwards.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        readOwnerNbt(tag);
        onLoadedOwnerFixup();

        int lvl = Mth.clamp(tag.getInt("TeleLevel"), LEVEL_MIN, LEVEL_MAX);
        this.entityData.set(DATA_BUILD_LEVEL, lvl);

        // Older saves without a countdown get 160 ticks if still under construction and 0
        // otherwise. Negative values are raised to 0.
        int ticks = tag.contains("TeleConstrTicks") ? tag.getInt("TeleConstrTicks") : (lvl == LEVEL_CONSTRUCTION ? 8 * 20 : 0);
        this.entityData.set(DATA_CONSTRUCT_TICKS, Math.max(0, ticks));

        if (tag.contains("TeleUpgProg")) setUpgradeProgress(tag.getInt("TeleUpgProg"));
        else setUpgradeProgress(0);

        if (tag.contains("TeleSappedVis")) this.entityData.set(DATA_SAPPED_VISUAL, tag.getBoolean("TeleSappedVis"));
        else this.entityData.set(DATA_SAPPED_VISUAL, false);

        this.refreshDimensions();

        applyLevelStats(Math.max(1, lvl == LEVEL_CONSTRUCTION ? 1 : lvl));

        // Saved health is clamped to 0.001..max health so a loaded building is never at zero.
        // Without a saved value, a construction pad starts at 0.001 and a built pad starts at full
        // health.
        float maxHp = (float) this.getAttributeValue(Attributes.MAX_HEALTH);
        if (lvl == LEVEL_CONSTRUCTION) {
            if (tag.contains("TeleHP")) {
                float hp = tag.getFloat("TeleHP");
                this.setHealth(Mth.clamp(hp, 0.001f, Math.max(0.001f, maxHp)));
            } else {
                this.setHealth(0.001f);
            }
        } else {
            if (tag.contains("TeleHP")) {
                float hp = tag.getFloat("TeleHP");
                this.setHealth(Mth.clamp(hp, 0.001f, Math.max(0.001f, maxHp)));
            } else {
                this.setHealth(Math.max(0.001f, maxHp));
            }
        }

        if (tag.contains("TeleLinkId")) this.entityData.set(DATA_LINK_ID, Math.max(0, tag.getInt("TeleLinkId")));
        else this.entityData.set(DATA_LINK_ID, 0);

        if (tag.contains("TeleExit")) this.entityData.set(DATA_IS_EXIT, tag.getBoolean("TeleExit"));
        else this.entityData.set(DATA_IS_EXIT, false);

        // A missing or negative placement order becomes 0, which lets onAddedToLevel assign a
        // fresh one.
        if (tag.contains("TelePlacedOrder")) this.placedOrder = Math.max(0L, tag.getLong("TelePlacedOrder"));
        else this.placedOrder = 0L;
    }

    /**
     * Returns null on the client; every caller checks for this before using the registry.
     */
    @Nullable
    protected TeleporterRegistry getRegistryServer() {
        if (this.level() instanceof ServerLevel sl) return TeleporterRegistry.get(sl);
        return null;
    }

    /**
     * An exit is registered only while it has an owner. An entrance, or an ownerless exit, is
     * removed from the registry.
     */
    protected void refreshExitRegistrationServer() {
        if (this.level().isClientSide) return;
        TeleporterRegistry reg = getRegistryServer();
        if (reg == null) return;

        if (isExitMode() && getOwnerUuid() != null) {
            reg.registerExit(this);
        } else {
            reg.unregisterExit(this);
        }
    }

    protected int defaultChunkHoldTicks() {
        return CHUNK_HOLD_DEFAULT_TICKS;
    }

    /**
     * A ticket is added only when none is active or the pad's chunk changed, and in that case the
     * old ticket is released first. Otherwise the remaining time is extended to the larger of the
     * two, so repeated calls never shorten a hold.
     */
    public void beginChunkHold(int ticks) {
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel sl)) return;

        int t = Math.max(0, ticks);
        if (t <= 0) return;

        ChunkPos cp = new ChunkPos(this.blockPosition());

        if (!chunkTicketActive || heldChunkPos == null || !heldChunkPos.equals(cp)) {
            endChunkHold();
            heldChunkPos = cp;
            addChunkTicket(sl, heldChunkPos);
            chunkTicketActive = true;
        }

        chunkHoldTicks = Math.max(chunkHoldTicks, t);
    }

    public void beginChunkHoldDefault() {
        beginChunkHold(defaultChunkHoldTicks());
    }

    /**
     * Always resets the hold state, even when no ticket was active, so the next beginChunkHold
     * adds a fresh ticket.
     */
    public void endChunkHold() {
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (chunkTicketActive && heldChunkPos != null) {
            removeChunkTicket(sl, heldChunkPos);
        }

        chunkTicketActive = false;
        heldChunkPos = null;
        chunkHoldTicks = 0;
    }

    /**
     * Counts down one tick and releases the ticket when it reaches zero.
     */
    protected void tickChunkHold() {
        if (this.level().isClientSide) return;
        if (!chunkTicketActive) return;

        if (chunkHoldTicks > 0) chunkHoldTicks--;
        if (chunkHoldTicks <= 0) endChunkHold();
    }

    /**
     * Adds and removes the ticket through the mod's ticket controller, with this entity as the
     * ticket owner; the boolean passed to forceChunk chooses between adding and removing.
     */
    protected void addChunkTicket(ServerLevel level, ChunkPos chunkPos) {
        ModChunkTickets.TELEPORTER.forceChunk(level, this, chunkPos.x, chunkPos.z, true, true);
    }

    protected void removeChunkTicket(ServerLevel level, ChunkPos chunkPos) {
        ModChunkTickets.TELEPORTER.forceChunk(level, this, chunkPos.x, chunkPos.z, false, true);
    }

    /**
     * Same rules as beginChunkHold, but for an arbitrary chunk supplied by the caller, typically
     * the chunk of the linked exit.
     */
    public void beginRemoteChunkHold(ChunkPos chunkPos, int ticks) {
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        int holdTicks = Math.max(0, ticks);
        if (holdTicks <= 0) return;

        if (!remoteChunkTicketActive || remoteHeldChunkPos == null || !remoteHeldChunkPos.equals(chunkPos)) {
            endRemoteChunkHold();
            remoteHeldChunkPos = chunkPos;
            ModChunkTickets.TELEPORTER.forceChunk(serverLevel, this, remoteHeldChunkPos.x, remoteHeldChunkPos.z, true, true);
            remoteChunkTicketActive = true;
        }

        remoteHoldTicks = Math.max(remoteHoldTicks, holdTicks);
    }

    public void beginRemoteChunkHoldDefault(ChunkPos cp) {
        beginRemoteChunkHold(cp, defaultChunkHoldTicks());
    }

    public void endRemoteChunkHold() {
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (remoteChunkTicketActive && remoteHeldChunkPos != null) {
            ModChunkTickets.TELEPORTER.forceChunk(serverLevel, this, remoteHeldChunkPos.x, remoteHeldChunkPos.z, false, true);
        }
        remoteChunkTicketActive = false;
        remoteHeldChunkPos = null;
        remoteHoldTicks = 0;
    }

    /**
     * Counts down the remote hold and releases its ticket when the countdown reaches zero.
     */
    private void tickRemoteChunkHold() {
        if (this.level().isClientSide) return;
        if (!remoteChunkTicketActive) return;

        if (remoteHoldTicks > 0) remoteHoldTicks--;
        if (remoteHoldTicks <= 0) endRemoteChunkHold();
    }

    private void clearDwell() {
        dwellEntityId = -1;
        dwellTicks = 0;
    }

    /**
     * The level is clamped to 1..3, so a level-0 value gets the level 1 cooldown.
     */
    private int cooldownTicksForLevel(int lvl) {
        int l = Mth.clamp(lvl, 1, 3);
        return switch (l) {
            case 2 -> COOLDOWN_L2;
            case 3 -> COOLDOWN_L3;
            default -> COOLDOWN_L1;
        };
    }

    /**
     * Picks the eligible entity closest to the centre of the detection box. Distances within 1e-9
     * of each other count as a tie, and a tie goes to the lower entity id, so the choice stays
     * stable from tick to tick.
     */
    @Nullable
    private Entity pickTeleportCandidate() {
        // Own collision box, stretched slightly upward to catch entities standing on the pad.
        AABB base = this.getBoundingBox();
        // The inflate call adds nothing; only the upward stretch of 0.20 blocks changes the box.
        AABB detect = base
                .inflate(0.0, 0.0, 0.0)
                .expandTowards(0.0, 0.20, 0.0);

        // The teleporter itself is excluded here, and canTeleportEntity filters out the rest.
        List<Entity> list = this.level().getEntities(this, detect, this::canTeleportEntity);

        if (list.isEmpty()) return null;

        Vec3 c = detect.getCenter();
        Entity best = null;
        double bestD2 = Double.MAX_VALUE;

        for (Entity e : list) {
            double d2 = e.position().distanceToSqr(c);
            if (best == null
                    || d2 < bestD2 - 1.0e-9
                    || (Math.abs(d2 - bestD2) < 1.0e-9 && e.getId() < best.getId())) {
                best = e;
                bestD2 = d2;
            }
        }

        return best;
    }

    /**
     * Rejects dead entities, entities that are riding or being ridden, and all building entities:
     * teleporters, sentries and dispensers.
     */
    private boolean canTeleportEntity(Entity e) {
        if (e == null) return false;
        if (e == this) return false;
        if (!e.isAlive()) return false;
        if (e.isVehicle()) return false;
        if (e.isPassenger()) return false;
        if (e instanceof AbstractTeleporterEntity) return false;
        if (e instanceof AbstractSentryEntity) return false;
        if (e instanceof AbstractDispenserEntity) return false;

        if (e.getBoundingBox() == null) return false;

        return true;
    }

    /**
     * Returns true only when the target was used up and replaced by new entities, which tells
     * doTeleport to skip the move. Plain bread is converted in place and returns false, so it
     * still teleports.
     */
    private boolean transformOnTeleportIfNeeded(Entity target, @Nullable AbstractTeleporterEntity exit) {
        if (!(this.level() instanceof ServerLevel sl)) return false;
        if (exit == null) return false;
        if (!(target instanceof ItemEntity itemEnt)) return false;

        ItemStack st = itemEnt.getItem();
        if (st.isEmpty()) return false;

        // The stack size and any custom data are kept, so a stack of 5 bread becomes 5 suspicious
        // bread.
        if (st.is(Items.BREAD)) {
            int count = st.getCount();

            ItemStack out = new ItemStack(ModItems.SUSPICIOUS_BREAD.get(), count);

            CustomData customData = st.get(DataComponents.CUSTOM_DATA);
            if (customData != null) {
                out.set(DataComponents.CUSTOM_DATA, customData);
            }

            itemEnt.setItem(out);
            return false;
        }

        // Suspicious bread does not arrive as an item. The item entity is removed and one
        // LivingBreadEntity spawns per item at the exit, each with a random offset of up to 0.15
        // on each horizontal axis and a random facing.
        if (st.is(ModItems.SUSPICIOUS_BREAD.get())) {
            int count = st.getCount();
            if (count <= 0) return false;

            Vec3 base = exit.position().add(0.0, 0.21, 0.0);

            itemEnt.discard();

            for (int i = 0; i < count; i++) {
                LivingBreadEntity bread = ModEntities.LIVING_BREAD.get().create(sl);
                if (bread == null) continue;

                double ox = (sl.random.nextDouble() - 0.5) * 0.30;
                double oz = (sl.random.nextDouble() - 0.5) * 0.30;
                float yaw = sl.random.nextFloat() * 360.0f;

                bread.moveTo(base.x + ox, base.y, base.z + oz, yaw, 0.0f);
                sl.addFreshEntity(bread);
            }

            return true;
        }
        return false;
    }

    /**
     * Fails if the exit is dead or in another level. A successful move clears the target's
     * velocity and fall distance, sets its yaw to the exit's facing and keeps its own pitch.
     */
    private boolean doTeleport(Entity target, AbstractTeleporterEntity exit) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return false;
        if (exit == null || !exit.isAlive()) return false;

        if (exit.level() != serverLevel) return false;

        // The destination is 0.21 blocks above the exit's position, the same height used when
        // spawning living bread.
        Vec3 destination = exit.position().add(0.0, 0.21, 0.0);

        if (transformOnTeleportIfNeeded(target, exit)) return true;

        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0f;

        float yaw = exit.getYRot();
        float pitch = target.getXRot();

        // Server players use the level-aware teleport so the client gets the new position. Other
        // entities are moved directly, and setOldPosAndRot keeps rendering from interpolating
        // across the jump.
        if (target instanceof ServerPlayer player) {
            player.teleportTo(serverLevel, destination.x, destination.y, destination.z, yaw, pitch);
        } else {
            target.teleportTo(destination.x, destination.y, destination.z);
            target.setYRot(yaw);
            target.setYHeadRot(yaw);
            target.setXRot(pitch);
            target.setOldPosAndRot();
        }

        return true;
    }

    /**
     * Resetting the exit's sync counter marks it as still driven by an entrance, which stops it
     * from decaying to VIS_UNLINKED.
     */
    private void pushVisualToExit(@Nullable AbstractTeleporterEntity exit, int state) {
        if (exit == null) return;
        exit.exitLastSyncTicks = 0;
        exit.setVisualState(state);
    }

    /**
     * The state machine for one server tick. Each failing step sets the visual state and returns
     * early, so later steps run only for a built, unsapped entrance that has an owner, a registry
     * and a registered exit.
     */
    private void serverTickTeleporter() {
        // While under construction or sapped, the cooldown and dwell are reset. An exit still
        // counts sync ticks here, so it decays to unlinked if no entrance is pushing.
        if (getBuildLevel() == LEVEL_CONSTRUCTION || isSapperVisualActive()) {
            this.cooldownTicks = 0;
            clearDwell();
            setVisualState(VIS_UNLINKED);
            if (isExitMode()) this.exitLastSyncTicks++;
            return;
        }

        // Exits do nothing except show whatever state an entrance pushes. After 41 ticks without a
        // push they show unlinked.
        if (isExitMode()) {
            this.exitLastSyncTicks++;
            if (this.exitLastSyncTicks > 40) setVisualState(VIS_UNLINKED);
            return;
        }

        UUID owner = getOwnerUuid();
        if (owner == null) {
            setVisualState(VIS_UNLINKED);
            clearDwell();
            this.cooldownTicks = 0;
            return;
        }

        int linkId = getLinkId();
        TeleporterRegistry reg = getRegistryServer();
        if (reg == null) {
            setVisualState(VIS_UNLINKED);
            clearDwell();
            this.cooldownTicks = 0;
            return;
        }

        // The registry record is enough to keep the link alive even when the exit entity is not
        // loaded. It supplies the exit's chunk for the remote hold.
        TeleporterRegistry.ExitRecord exitRec = reg.getPrimaryExitRecord(owner, linkId);
        if (exitRec == null) {
            setVisualState(VIS_UNLINKED);
            clearDwell();
            this.cooldownTicks = 0;
            return;
        }

        // Both holds are refreshed every linked tick. Forcing the exit's chunk allows the exit
        // entity to be loaded here on later ticks.
        beginChunkHoldDefault();
        beginRemoteChunkHoldDefault(exitRec.chunkPos());

        AbstractTeleporterEntity exit = reg.getPrimaryExitEntityLoaded(owner, linkId);

        // Cooldown counts down one tick at a time, and any dwell progress made during it is
        // discarded.
        if (this.cooldownTicks > 0) {
            this.cooldownTicks--;
            setVisualState(VIS_COOLDOWN);
            pushVisualToExit(exit, VIS_COOLDOWN);
            clearDwell();
            return;
        }

        setVisualState(VIS_READY);
        pushVisualToExit(exit, VIS_READY);

        // When the exit is registered but not loaded, the entrance shows READY yet cannot send
        // anything.
        if (exit == null) {
            clearDwell();
            return;
        }

        exit.beginChunkHoldDefault();

        Entity candidate = pickTeleportCandidate();
        if (candidate == null) {
            clearDwell();
            return;
        }

        // A new candidate starts at 1 tick and the method returns. Each following tick with the
        // same candidate adds one, and the teleport happens on the 20th consecutive tick.
        if (candidate.getId() != dwellEntityId) {
            dwellEntityId = candidate.getId();
            dwellTicks = 1;
            return;
        }

        dwellTicks++;
        if (dwellTicks < DWELL_TICKS_REQUIRED) return;

        // Dwell is cleared whether or not the teleport worked, so a failed attempt needs another
        // full 20 ticks.
        boolean ok = doTeleport(candidate, exit);
        clearDwell();

        if (ok) {
            playTeleSendServer();
            exit.playTeleReceiveServer();

            // After a send, both pads show the cooldown state and all three chunk holds are
            // refreshed to their default length.
            this.cooldownTicks = cooldownTicksForLevel(getBuildLevel());
            setVisualState(VIS_COOLDOWN);
            pushVisualToExit(exit, VIS_COOLDOWN);

            beginChunkHoldDefault();

            ChunkPos exitChunk = new ChunkPos(exit.blockPosition());
            beginRemoteChunkHoldDefault(exitChunk);

            exit.beginChunkHoldDefault();
        }
    }

    /**
     * With no repair tool in either hand, the click opens the building menu for allies; the entity
     * id is written to the buffer so the client can find this teleporter. If a tool is only in the
     * main hand while another hand is used, the click passes.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack usedStack = player.getItemInHand(hand);
        ItemStack main = player.getMainHandItem();
        BuildingRepairInteractionHelper.Mode usedMode = BuildingRepairInteractionHelper.getMode(usedStack);
        BuildingRepairInteractionHelper.Mode mainMode = BuildingRepairInteractionHelper.getMode(main);

        if (mainMode == BuildingRepairInteractionHelper.Mode.NONE && usedMode == BuildingRepairInteractionHelper.Mode.NONE) {
            if (this.level().isClientSide) {
                return InteractionResult.sidedSuccess(true);
            }

            if (player instanceof ServerPlayer sp) {
                if (!Tf2Teams.areAllies(player, this)) {
                    return InteractionResult.PASS;
                }
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new BuildingBaseMenu(id, inv, this),
                                this.getName()
                        ),
                        buf -> buf.writeVarInt(this.getId())
                );
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        if (usedMode == BuildingRepairInteractionHelper.Mode.NONE) {
            return InteractionResult.PASS;
        }

        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }

        if (!Tf2Teams.areAllies(player, this)) {
            return InteractionResult.PASS;
        }

        // The cooldown is added on both sides before the payment check, so a failed payment still
        // starts the item cooldown.
        Item cooldownItem = BuildingRepairInteractionHelper.getCooldownItem(usedStack, usedMode);
        if (player.getCooldowns().isOnCooldown(cooldownItem)) {
            return InteractionResult.FAIL;
        }
        player.getCooldowns().addCooldown(cooldownItem, BuildingRepairInteractionHelper.getCooldownTicks(usedMode));

        if (!this.level().isClientSide) {
            if (!BuildingRepairInteractionHelper.canPay(player, usedStack, usedMode)) {
                playWrenchFailServer();
                return InteractionResult.sidedSuccess(false);
            }

            boolean consumed = false;

            // Only one action happens per hit, in priority order: remove a sapper, finish
            // construction, repair, then add an upgrade point.
            if (SapperHelper.isSapped(this)) {
                SapperHelper.clearSapper(this);
                consumed = true;
            } else if (getBuildLevel() == LEVEL_CONSTRUCTION) {
                finishConstructionInstantServer();
                consumed = true;
            } else {
                float maxHp = (float) this.getAttributeValue(Attributes.MAX_HEALTH);
                float hp = this.getHealth();

                // Health within 1e-4 of the maximum counts as full. Otherwise up to 12 health is
                // restored, so 25 of 30 heals by 5 and 10 of 30 heals by 12.
                if (hp + 1.0e-4f < maxHp) {
                    float heal = Math.min(12.0f, Math.max(0.0f, maxHp - hp));
                    if (heal > 0.0f) {
                        this.setHealth(Math.min(maxHp, hp + heal));
                        consumed = true;
                    }
                } else {
                    // At full health the hit goes toward the next level. At level 3 nothing is
                    // applied, and the fail sound plays with no cost taken.
                    if (tryApplyUpgradePointTeleporter()) consumed = true;
                }
            }

            // The cost is taken only when something was applied.
            if (consumed) {
                BuildingRepairInteractionHelper.consumeCost(player, usedStack, usedMode);
                playWrenchSuccessServer();
            } else {
                playWrenchFailServer();
            }
        }

        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /**
     * Construction is finished at once at full level 1 health, and any stored restore data is
     * applied the same way as in tryApplyPendingRestoreAfterConstruction, with owner and faction
     * preserved across load().
     */
    protected void finishConstructionInstantServer() {
        if (this.level().isClientSide) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION) return;

        UUID ownerBefore = this.ownerUuid;
        int factionBefore = this.getFactionId();

        this.entityData.set(DATA_CONSTRUCT_TICKS, 0);
        setBuildLevel(1);
        this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));

        if (Tf2BuildingBoxNbt.hasPendingRestore(this)) {
            CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
            CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);

            this.load(patched);

            this.setFactionId(factionBefore);
            if (ownerBefore != null) this.setOwnerUuid(ownerBefore);

            onLoadedOwnerFixup();
            this.refreshDimensions();
            refreshExitRegistrationServer();
        }
    }

    /**
     * Eight successful hits are needed per level: points 1 to 7 are stored, and the eighth resets
     * progress, raises the level and heals to the new maximum.
     */
    private boolean tryApplyUpgradePointTeleporter() {
        if (getBuildLevel() == LEVEL_CONSTRUCTION) return false;
        if (getBuildLevel() >= LEVEL_MAX) return false;

        int cur = getUpgradeProgress();
        int next = cur + 1;

        if (next >= 8) {
            setUpgradeProgress(0);
            setBuildLevel(Math.min(LEVEL_MAX, getBuildLevel() + 1));
            this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));
        } else {
            setUpgradeProgress(next);
        }

        return true;
    }

    /**
     * Client-only sound tick. It creates the controller on first use, like the client branch of
     * tick.
     */
    @OnlyIn(Dist.CLIENT)
    protected void clientTickExtraClientSide() {
        if (sfxController == null) sfxController = new TeleporterSoundController<>(this);
        sfxController.clientTick();
    }

    protected void stopClientSounds() {
        if (sfxController != null) sfxController.stopAll();
    }

    private void playWrenchSuccessServer() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_SUCCESS.get(), SoundSource.NEUTRAL, 0.4f, 1.0f);
    }

    private void playWrenchFailServer() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_FAIL.get(), SoundSource.NEUTRAL, 0.4f, 1.0f);
    }

    private void playTeleReadyServer() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.TELEPORTER_READY.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
    }

    private void playTeleSendServer() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.TELEPORTER_SEND.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    private void playTeleReceiveServer() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.TELEPORTER_RECEIVE.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    @Override
    protected @NotNull SoundEvent getDeathSound() {
        return ModSounds.TELEPORTER_DEATH.get();
    }

    protected abstract ChatFormatting getTeamNameColor();

    /**
     * Leaves the exit registry and releases both chunk tickets before the death effects.
     * Client-side sounds are stopped before the superclass handles death.
     */
    @Override
    public void die(DamageSource cause) {
        if (!this.level().isClientSide) {
            TeleporterRegistry reg = getRegistryServer();
            if (reg != null) reg.unregisterExit(this);
        }

        endRemoteChunkHold();
        endChunkHold();

        playBuildingDeathEffects();

        if (this.level().isClientSide) stopClientSounds();
        super.die(cause);
    }

    /**
     * Removes the entity at once with KILLED instead of running a dying phase.
     */
    @Override
    protected void tickDeath() {
        this.remove(Entity.RemovalReason.KILLED);
    }

    /**
     * One explosion particle and eight lava particles at half the building's height. The lava
     * spread scales with the hitbox size.
     */
    protected void playBuildingDeathEffects() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        serverLevel.sendParticles(
                ParticleTypes.EXPLOSION,
                this.getX(), this.getY() + this.getBbHeight() * 0.50, this.getZ(),
                1, 0.0, 0.0, 0.0, 0.0
        );

        serverLevel.sendParticles(
                ParticleTypes.LAVA,
                this.getX(), this.getY() + this.getBbHeight() * 0.50, this.getZ(),
                8,
                this.getBbWidth() * 0.35, this.getBbHeight() * 0.25, this.getBbWidth() * 0.35,
                0.05
        );
    }

    /**
     * Releasing the tickets here also covers removal that does not go through die, such as
     * discarding or unloading.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        endRemoteChunkHold();
        endChunkHold();
        if (this.level().isClientSide) stopClientSounds();
        super.remove(reason);
    }

    /**
     * Uses the custom name if one is set, otherwise the type name, coloured with the subclass's
     * team colour.
     */
    @Override
    public @NotNull Component getName() {
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();

        return base.copy().withStyle(getTeamNameColor());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Head turning is locked in both axes.
     */
    @Override
    public int getMaxHeadYRot() { return 0; }

    @Override
    public int getMaxHeadXRot() { return 0; }
}
