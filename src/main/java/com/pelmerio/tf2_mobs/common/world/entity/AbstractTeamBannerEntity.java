/*
 * Implements a stationary banner mob that, on each server tick, clears forbidden attackers'
 * targets, enrolls same-team mobs within five blocks into a tracked list, respawns tracked mobs
 * after they die, and remembers where the nearest enemy banner stands. Each tracked entry holds a
 * UUID, a type id and saved NBT. tickRespawnQueue moves each entry between alive and
 * awaiting-respawn, and tryRespawnTrackedEntity rebuilds the mob from its NBT near the banner and
 * charges banner health for it. Joining a level force-loads the 3x3 chunks around the banner and
 * kills the nearest same-team banners above the configured limit, and removal releases those
 * chunks. On death the banner tells every living enemy banner to pick a new target, and the
 * tracked list and enemy knowledge persist through NBT.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModChunkTickets;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A stationary team banner that tracks nearby teammates and respawns them.
 *
 * Banners force-load the chunks around them while they exist.
 */
public abstract class AbstractTeamBannerEntity extends MercEntity implements GeoEntity {

    /**
     * GeckoLib cache returned by getAnimatableInstanceCache; it is created per entity, so each
     * banner keeps its own animation state.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // Boss bar showing banner health (visibility controlled by config)
    private final ServerBossEvent bossBar;

    /**
     * Keys written by addAdditionalSaveData and read back by readAdditionalSaveData; renaming one
     * makes existing saves load with that data missing, so no tracked mercs or no enemy banner.
     */
    public static final String NBT_TRACKED_MERCS_TAG = "BannerTrackedMercs";
    public static final String NBT_ENEMY_BANNER_KNOWN = "EnemyBannerKnown";
    public static final String NBT_ENEMY_BANNER_POS = "EnemyBannerPos";

    /**
     * Fallback used by beginRespawnCountdown when the configured delay is zero or less; 500 ticks
     * is 25 seconds at 20 ticks per second.
     */
    protected static final int DEFAULT_RESPAWN_DELAY_TICKS = 500;

    /**
     * tickCaptureNearbyMercs inflates the bounding box by this many blocks, and
     * isTrackableTeamEntity then drops anything farther than this from the banner, so the box
     * corners outside the sphere are excluded.
     */
    protected static final double CAPTURE_RADIUS = 5.0;

    // Ticks until the next enemy banner scan
    private int enemyBannerScanCooldown = 0;

    /**
     * One tracked teammate. uuid points at the current instance and is reassigned after each
     * respawn, nbt is the latest snapshot used to rebuild it, and respawnDelayTicks only counts
     * down while deadAwaitingRespawn is true.
     */
    protected static class TrackedEntity {
        public java.util.UUID uuid;
        public net.minecraft.resources.ResourceLocation typeId;
        public CompoundTag nbt;
        public int respawnDelayTicks;
        public boolean deadAwaitingRespawn;

        public TrackedEntity(java.util.UUID uuid, net.minecraft.resources.ResourceLocation typeId, CompoundTag nbt, int respawnDelayTicks) {
            this.uuid = uuid;
            this.typeId = typeId;
            this.nbt = nbt;
            this.respawnDelayTicks = respawnDelayTicks;
            this.deadAwaitingRespawn = false;
        }
    }

    /**
     * Entries are processed in insertion order each tick. Nothing in this class removes an entry;
     * readAdditionalSaveData clears the list and rebuilds it from the save.
     */
    protected final java.util.List<TrackedEntity> trackedMercs = new java.util.ArrayList<>();

    /**
     * Set by rememberEnemyBannerPos. It is cleared by onEnemyBannerDestroyed when no replacement
     * exists, or by loading a save that stored false. While true, tickEnemyBannerKnowledge does no
     * scanning.
     */
    protected boolean enemyBannerKnown = false;

    /**
     * Stored immutable. hasEnemyBannerKnown requires both this position and the flag.
     */
    @Nullable
    protected BlockPos enemyBannerPos = null;

    @Nullable
    private java.util.UUID homeBannerId = null;

    /**
     * Called from this class's constructor to build the boss bar, so implementations must not rely
     * on subclass fields, which are not yet assigned at that point.
     */
    protected abstract net.minecraft.world.BossEvent.BossBarColor getBossBarColor();

    // Animations
    private static final RawAnimation BANNER_IDLE =
            RawAnimation.begin()
                    .thenLoop("team_banner.waver");

    /**
     * A zero xp reward means killing the banner drops no experience, and noCulling stops the
     * renderer from skipping it when its box is off screen. The bar's name is refreshed every tick
     * in tick.
     */
    protected AbstractTeamBannerEntity(EntityType<? extends AbstractTeamBannerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.noCulling = true;

        this.bossBar = new ServerBossEvent(
                this.getDisplayName(),
                this.getBossBarColor(),
                BossEvent.BossBarOverlay.PROGRESS
        );
    }

    /**
     * 200 health is the pool that respawn costs draw from. Zero speed, follow range and damage,
     * together with full knockback resistance, keep hits from moving the banner.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    @Override
    protected void registerGoals() {
        // Static structure, don't give banner fucking goals
    }

    /**
     * Skipping super.travel means no movement, gravity or velocity is applied, so the banner stays
     * where it was placed.
     */
    @Override
    public void travel(Vec3 travelVector) {
        // does not move
    }

    /**
     * Together with the empty doPush and pushEntities and the false fluid and collision overrides
     * below, this keeps entities and water from displacing the banner, and lets entities pass
     * through it.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(net.minecraft.world.entity.Entity entity) {
        // does not push
    }

    @Override
    protected void pushEntities() {
    }

    /**
     * Falls never damage the banner.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean acceptsDispenserEffects() {
        return false;
    }

    /**
     * Banner logic and the boss bar update run only on the server, after the normal living-entity
     * tick.
     */
    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide) return;

        tickBannerLogic();

        // Update boss bar
        bossBar.setName(this.getDisplayName());
        // The guard avoids a division by zero. For example, 150 of 200 health gives a progress of
        // 0.75.
        bossBar.setProgress(this.getMaxHealth() <= 0.0f ? 0.0f : (this.getHealth() / this.getMaxHealth()));
        // Visibility is re-read every tick, so turning the option off hides the bar from players
        // who were already added to it.
        bossBar.setVisible(ModCommonConfig.COMMON.mobs.teamBanner.showBossBar.get());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players join the bar only if the option is on when they start tracking the banner. If it
        // is turned on later, only players who start tracking after that see the bar.
        if (ModCommonConfig.COMMON.mobs.teamBanner.showBossBar.get()) {
            bossBar.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Done regardless of config, so every player who stops tracking the banner leaves the bar.
        bossBar.removePlayer(player);
    }

    /**
     * On the server this releases the forced chunks first, then detaches all bar viewers before
     * the entity itself is removed, undoing what onAddedToLevel and startSeenByPlayer set up.
     */
    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Release chunk ticket
        if (!this.level().isClientSide) {
            forceBannerChunks(false);
        }
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * Called from tick on the server only. Capture runs before the respawn pass, so a mob enrolled
     * this tick has its UUID looked up in the same tick's respawn loop.
     */
    protected void tickBannerLogic() {
        // Clear targets of mobs that are not allowed to attack the banner
        tickPreventIllegalTargeting();

        // Auto-capture trackable mobs near the banner
        tickCaptureNearbyMercs();

        // Resolve respawns
        tickRespawnQueue();

        // Enemy banner tethering
        tickEnemyBannerKnowledge();
    }

    /**
     * Starts the respawn countdown for tracked entities that have died,
     * and respawns them once the countdown has elapsed.
     */
    protected void tickRespawnQueue() {
        // Lookup by UUID needs ServerLevel.getEntity, so the method returns early on the client,
        // with nothing tracked, or in any other level type.
        if (this.level().isClientSide) return;

        if (trackedMercs.isEmpty()) return;

        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // Each entry is in one of two states. While deadAwaitingRespawn is false, its UUID is
        // looked up to see whether the instance has died. While it is true, its delay counts
        // down one per tick and it respawns when the delay reaches 0, so the total delay is the
        // configured ticks plus one.
        for (TrackedEntity tracked : trackedMercs) {
            // Alive instance?
            if (!tracked.deadAwaitingRespawn) {
                net.minecraft.world.entity.Entity e = serverLevel.getEntity(tracked.uuid);
                if (!(e instanceof LivingEntity living)) {
                    // Not found in the level: unloaded with its chunk or stored away, not dead. A
                    // death is seen below while the body is still in the level.
                    continue;
                }
                // If it died/despawned then we track its data again
                if (!living.isAlive() || living.isRemoved() || living.isDeadOrDying() || living.getHealth() <= 0.0f) {
                    // The snapshot is taken now, while the dying body is still in the level, so
                    // the respawn rebuilds its latest equipment and data.
                    beginRespawnCountdown(tracked, living);
                }
                continue;
            }

            // Still on cd
            if (tracked.respawnDelayTicks > 0) {
                tracked.respawnDelayTicks--; // lower cd
                continue;
            }

            // CD elapsed, respawn near the banner
            tryRespawnTrackedEntity(tracked);
        }
    }

    /**
     * The cooldown starts at 0, so the first call scans at once. After that, 40 calls only
     * decrement before the next scan, which gives one scan every 41 ticks until an enemy banner is
     * found.
     */
    protected void tickEnemyBannerKnowledge() {

        // Once an enemy banner is known the scan stops; later changes only come through
        // onEnemyBannerDestroyed, which starts the scan again when no enemy banner is left.
        if (enemyBannerKnown) {
            return;
        }

        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // throttle
        if (enemyBannerScanCooldown > 0) {
            enemyBannerScanCooldown--;
            return;
        }
        enemyBannerScanCooldown = 40; // 2 seconds at 20 tps

        // Null excludes no banner, so the nearest living banner whose team differs from this one
        // is taken, including a banner with no team.
        AbstractTeamBannerEntity enemy = findReplacementEnemyBanner(null);
        if (enemy != null) {
            // Remembering the position sets enemyBannerKnown, which stops this polling on later
            // ticks.
            rememberEnemyBannerPos(enemy.blockPosition());
        }
    }

    /**
     * Linear search that skips entries without a UUID. isTrackableTeamEntity uses it to keep any
     * UUID from being enrolled twice.
     */
    @Nullable
    protected TrackedEntity findTrackedByUuid(java.util.UUID uuid) {
        for (TrackedEntity tracked : trackedMercs) {
            if (tracked.uuid != null && tracked.uuid.equals(uuid)) {
                return tracked;
            }
        }
        return null;
    }

    /**
     * Capture predicate. getEntitiesOfClass calls it for each candidate, and
     * registerNearbyTrackedEntity calls it again. The cheap liveness, level, identity and team
     * checks come before the config check, which re-parses the block list on every call.
     */
    protected boolean isTrackableTeamEntity(LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        if (entity.level() != this.level()) return false;
        if (entity == this) return false;

        if (Tf2Teams.getTeam(entity) != Tf2Teams.getTeam(this)) return false;

        // Exclude config-blocked types, banners and structures
        if (isRespawnBlockedType(entity.getType())) return false;

        if (entity instanceof AbstractTeamBannerEntity) return false;
        if (entity instanceof AbstractSentryEntity) return false;
        if (entity instanceof AbstractDispenserEntity) return false;
        if (entity instanceof AbstractTeleporterEntity) return false;
        if (entity instanceof ReanimatorEntity) return false;

        // distanceTo measures between entity positions, which trims the inflated square box down
        // to a 5-block sphere.
        if (entity.distanceTo(this) > CAPTURE_RADIUS) return false;

        // A respawned entry holds the new instance's UUID, so the respawned body is also rejected
        // here rather than tracked a second time.
        return findTrackedByUuid(entity.getUUID()) == null;
    }

    /**
     * Does nothing if the entry is already awaiting respawn, so a running countdown is never
     * restarted. With a configured delay of 0 the entry waits 500 ticks; with a delay of 100 it
     * waits 100.
     */
    protected void beginRespawnCountdown(TrackedEntity tracked, @Nullable LivingEntity maybeEntity) {
        if (tracked.deadAwaitingRespawn) return;

        tracked.deadAwaitingRespawn = true;
        int delay = baseRespawnDelayTicks();
        if (delay <= 0) {
            delay = DEFAULT_RESPAWN_DELAY_TICKS;
        }
        tracked.respawnDelayTicks = delay;

        // Save latest state for believable respawn
        if (maybeEntity != null) {
            CompoundTag data = new CompoundTag();
            maybeEntity.saveWithoutId(data);
            tracked.nbt = data;
        }
    }

    /**
     * Runs on every tick, but tracked mobs fail the predicate, so each mob is added only once.
     */
    protected void tickCaptureNearbyMercs() {
        if (this.level().isClientSide) return;

        AABB box = this.getBoundingBox().inflate(CAPTURE_RADIUS);
        java.util.List<LivingEntity> nearby = this.level().getEntitiesOfClass(LivingEntity.class, box, this::isTrackableTeamEntity);

        for (LivingEntity entity : nearby) {
            registerNearbyTrackedEntity(entity);
        }
    }

    /**
     * A null type or one without a registry id counts as blocked. Config entries are trimmed and
     * parsed on every call; blank or unparsable strings are skipped rather than failing, and an
     * entry without a namespace, such as "zombie", parses under the minecraft namespace.
     */
    protected boolean isRespawnBlockedType(@Nullable net.minecraft.world.entity.EntityType<?> type) {
        if (type == null) return true;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return true;
        java.util.List<? extends String> list = ModCommonConfig.COMMON.mobs.teamBanner.nonRespawnableEntityTypes.get();
        return list.stream()
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .map(net.minecraft.resources.ResourceLocation::tryParse)
                .filter(java.util.Objects::nonNull)
                .anyMatch(id::equals);
    }

    /**
     * Public entry point that checks the full predicate again, so callers outside the capture scan
     * cannot enroll a dead, distant, excluded or duplicate mob. The new entry starts alive, with
     * delay 0 and a snapshot of the mob's current NBT.
     */
    public void registerNearbyTrackedEntity(LivingEntity entity) {
        if (this.level().isClientSide) return;
        if (!isTrackableTeamEntity(entity)) return;

        net.minecraft.resources.ResourceLocation typeId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Without a registry id the type could not be looked up again at respawn, so the mob is
        // not tracked.
        if (typeId == null) return;

        CompoundTag data = new CompoundTag();
        entity.saveWithoutId(data);

        TrackedEntity tracked = new TrackedEntity(entity.getUUID(), typeId, data, 0);
        tracked.deadAwaitingRespawn = false;
        trackedMercs.add(tracked);

        // Link back reference
        if (entity instanceof MercEntity merc) {
            merc.setHomeBanner(this);
        } else {
            // Entities that are not a MercEntity get the link stored through TeamBannerPathAccess
            // instead of through a method of their own.
            com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess.setHomeBanner(entity, this);
        }
    }

    public void onTrackedMercDied(MercEntity merc) {
        // Deaths are detected in tickRespawnQueue
    }

    /**
     * Adds or removes tickets for the 3x3 chunk square centred on the banner's current chunk. The
     * tickets are keyed by the banner's UUID, so each banner's tickets are released separately.
     * Removal covers the same nine chunks as the addition only if the banner is still in the chunk
     * it joined in.
     */
    private void forceBannerChunks(boolean add) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        net.minecraft.world.level.ChunkPos center = this.chunkPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ModChunkTickets.TEAM_BANNER.forceChunk(serverLevel, this.getUUID(), center.x + dx, center.z + dz, add, true);
            }
        }
    }

    /**
     * Rebuilds a tracked mob from its stored type and NBT at an open spot near the banner, then
     * charges banner health and points the entry at the new instance. After the level checks,
     * every early return leaves delay 0 and clears deadAwaitingRespawn, so the entry goes back to
     * UUID lookup and does nothing while no entity with that UUID is found.
     */
    protected void tryRespawnTrackedEntity(TrackedEntity tracked) {
        if (this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        tracked.respawnDelayTicks = 0;

        if (tracked.typeId == null) {
            tracked.deadAwaitingRespawn = false;
            return;
        }

        net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(tracked.typeId);
        if (type == null) {
            tracked.deadAwaitingRespawn = false;
            return;
        }

        net.minecraft.world.entity.Entity raw = type.create(serverLevel);
        if (!(raw instanceof LivingEntity living)) {
            // A created entity that is not living is discarded and never added to the level.
            if (raw != null) raw.discard();
            tracked.deadAwaitingRespawn = false;
            return;
        }
        // extra check
        if (isRespawnBlockedType(type)) {
            // The block list is read again here because the config may have changed since the mob
            // was captured; the created entity is dropped without being added.
            tracked.deadAwaitingRespawn = false;
            return;
        }

        // load saved state first
        if (tracked.nbt != null) {
            // A copy is loaded so the stored snapshot is left untouched. The snapshot came from
            // the dying body, so it can carry zero health, fire and effects; the restore calls
            // below undo those. Loading also restores the saved UUID.
            living.load(tracked.nbt.copy());
        }

        // Reset banner path state
        if (living instanceof MercEntity merc) {
            // Banner-path state from the previous life is reset, either through the merc itself or
            // through TeamBannerPathAccess for other living entities.
            merc.resetBannerPathStateForRespawn();
        } else {
            com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess.resetBannerPathStateForRespawn(living);
        }

        // Spawn position
        BlockPos bannerPos = this.blockPosition();

        // The spawn ring runs from 1.5 to 4 blocks away from the centre of the banner's block.
        double minRadius = 1.5;
        double maxRadius = 4.0;

        // Randomly sample a point in an annulus (circle band): random angle,
        // then random radius between min and max
        double angle = serverLevel.random.nextDouble() * (Math.PI * 2.0);
        // Example: an angle of 0 and a draw of 0.5 give a radius of 1.5 + 2.5 * 0.5 = 2.75, a
        // point 2.75 blocks toward +X. Because the radius is drawn uniformly, points lie more
        // densely near the inner edge of the ring.
        double radius = minRadius + (maxRadius - minRadius) * serverLevel.random.nextDouble();

        double sxD = bannerPos.getX() + 0.5 + Math.cos(angle) * radius;
        double szD = bannerPos.getZ() + 0.5 + Math.sin(angle) * radius;

        // Flooring picks the block column. For example, a banner at x 10 gives 10.5 + 2.75 =
        // 13.25, which is column 13.
        int x = Mth.floor(sxD);
        int z = Mth.floor(szD);
        int baseY = bannerPos.getY();

        BlockPos bestPos = null;

        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // Search downward first
        for (int dy = 0; dy <= 4 && bestPos == null; dy++) {
            int y = baseY - dy;
            mut.set(x, y, z);
            BlockPos below = mut.below();
            BlockPos at = mut.immutable();
            BlockPos above = mut.above();

            BlockState bBelow = serverLevel.getBlockState(below);
            BlockState bAt = serverLevel.getBlockState(at);
            BlockState bAbove = serverLevel.getBlockState(above);

            // Collision shapes decide rather than solidity flags, so slabs, fences and leaves
            // count as ground, while fluids and plants without collision such as grass count as
            // open space.
            boolean solidBelow = !bBelow.getCollisionShape(serverLevel, below).isEmpty();
            boolean passableAt = bAt.getCollisionShape(serverLevel, at).isEmpty();
            boolean passableAbove = bAbove.getCollisionShape(serverLevel, above).isEmpty();

            if (solidBelow && passableAt && passableAbove) {
                bestPos = at;
                break;
            }
        }

        // Then upward
        if (bestPos == null) {
            // The upward search starts at dy 1 because height 0 was already tested, and it reaches
            // 4 blocks above the banner.
            for (int dy = 1; dy <= 4 && bestPos == null; dy++) {
                int y = baseY + dy;
                mut.set(x, y, z);
                BlockPos below = mut.below();
                BlockPos at = mut.immutable();
                BlockPos above = mut.above();

                BlockState bBelow = serverLevel.getBlockState(below);
                BlockState bAt = serverLevel.getBlockState(at);
                BlockState bAbove = serverLevel.getBlockState(above);

                boolean solidBelow = !bBelow.getCollisionShape(serverLevel, below).isEmpty();
                boolean passableAt = bAt.getCollisionShape(serverLevel, at).isEmpty();
                boolean passableAbove = bAbove.getCollisionShape(serverLevel, above).isEmpty();

                if (solidBelow && passableAt && passableAbove) {
                    bestPos = at;
                    break;
                }
            }
        }

        // Fallback: directly above banner
        if (bestPos == null) {
            // When none of the nine checked cells qualifies, the mob goes one block above the
            // banner's own position, whatever is there.
            bestPos = bannerPos.above();
        }

        // The mob is centred on the block horizontally and placed on its floor vertically, so it
        // stands on the surface found below it; its yaw copies the banner's.
        double sx = bestPos.getX() + 0.5;
        double sy = bestPos.getY();
        double sz = bestPos.getZ() + 0.5;

        living.moveTo(sx, sy, sz, this.getYRot(), 0f);

        // Assign team + home banner
        if (living instanceof MercEntity merc2) {
            // Mercs are always put on the banner's team, even if their NBT held another team.
            Tf2Teams.setTeamLocal(merc2, Tf2Teams.getTeam(this));
            merc2.setHomeBanner(this);
            // Restores run after load and before addFreshEntity, so the mob enters the level
            // already healed and resupplied.
            applyRespawnRestores(merc2);
        } else {
            // Non-mercs keep any team loaded from their NBT and take the banner's team only when
            // they have none.
            if (Tf2Teams.getTeam(living) == Tf2Team.NONE) {
                Tf2Teams.setTeam(living, Tf2Teams.getTeam(this));
            }
            com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess.setHomeBanner(living, this);
            applyRespawnRestoresForNonMerc(living);
        }
        serverLevel.addFreshEntity(living);

        // Deduct respawn cost from banner health
        double respawnCost = ModCommonConfig.COMMON.mobs.teamBanner.respawnHealthCost.get();
        // The cost is taken after the spawn and the health is clamped at 0. This lowers health
        // directly without going through hurt, and an assigned cost of zero or less leaves health
        // unchanged. A banner the cost brings to 0 dies through die, so its death is announced.
        if (respawnCost > 0.0) {
            // Example: at 200 health with a cost of 25, the eighth respawn brings the banner to 0
            // and triggers die.
            this.setHealth((float) Math.max(0.0, this.getHealth() - respawnCost));
            // Checking dead avoids calling die a second time on a banner that is already dying.
            if (this.isDeadOrDying() && !this.dead) this.die(this.damageSources().generic());
        }

        // Update tracking to new entity instance & save updated state
        tracked.uuid = living.getUUID();
        tracked.deadAwaitingRespawn = false;
        CompoundTag fresh = new CompoundTag();
        living.saveWithoutId(fresh);
        tracked.nbt = fresh;
    }

    /**
     * Negative config values become 0, and beginRespawnCountdown replaces 0 with the 500-tick
     * default, so a configured 0 does not give an instant respawn.
     */
    protected int baseRespawnDelayTicks() {
        return Math.max(0, ModCommonConfig.COMMON.mobs.teamBanner.respawnDelayTicks.get());
    }

    /**
     * Non-merc counterpart of applyRespawnRestores; only fire, effects and health are reset, with
     * no ammo or meters.
     */
    protected void applyRespawnRestoresForNonMerc(LivingEntity entity) {
        // Extinguish, clear all effects and heal fully
        entity.clearFire();
        entity.removeAllEffects();
        entity.setHealth(entity.getMaxHealth());
    }

    protected void applyRespawnRestores(MercEntity merc) {
        // Extinguish, clear all effects and heal fully
        merc.clearFire();
        merc.removeAllEffects();
        // Health must be set here because the NBT loaded from the dying body can hold zero health.
        merc.setHealth(merc.getMaxHealth());

        // Refill ammo
        restoreAmmoForRespawn(merc);

        // Reset special meters
        restoreSpecialMetersForRespawn(merc);
    }

    // Restores ammo on respawn using MercEntity's public ammo API.
    protected void restoreAmmoForRespawn(MercEntity merc) {
        // Every weapon slot is visited. Slots reporting a maximum of 0 or less for reserve or clip
        // keep their current value. For example, a maxAmmo of 32 and a clipSize of 6 set the
        // reserve to 32 and the clip to 6.
        for (MercEntity.WeaponSlot slot : MercEntity.WeaponSlot.values()) {
            int maxReserve = merc.maxAmmo(slot);
            if (maxReserve > 0) {
                merc.setAmmo(slot, maxReserve);
            }

            int clipMax = merc.clipSize(slot);
            if (clipMax > 0) {
                merc.setClipAmmo(slot, clipMax);
            }
        }
    }

    // Restores special meters via reflection: clears Medics' uber charge and refills metal
    // up to a METAL_MAX field if the class hierarchy declares one
    protected void restoreSpecialMetersForRespawn(MercEntity merc) {
        // Medic uber
        try {
            // getMethod finds only public methods, whether declared or inherited. A class without
            // clearUberCharge throws NoSuchMethodException, which is swallowed, and any exception
            // from the call itself is swallowed too.
            java.lang.reflect.Method m = merc.getClass().getMethod("clearUberCharge");
            m.invoke(merc);
        } catch (NoSuchMethodException ignored) {
        } catch (Exception ignored) {
        }

        // Engineer / dispenser metal
        Class<?> cls = merc.getClass();
        try {
            java.lang.reflect.Method getMetal = cls.getMethod("getMetal");
            java.lang.reflect.Method setMetal = cls.getMethod("setMetal", int.class);

            // Fallback if no METAL_MAX field is found
            int metalMax = 200;
            // Walks from the concrete class up through its superclasses, because getDeclaredField
            // sees only fields declared on that exact class, private ones included. setAccessible
            // allows a private constant to be read, and getInt(null) reads it as a static field.
            Class<?> curCls = cls;
            while (curCls != null) {
                try {
                    java.lang.reflect.Field f = curCls.getDeclaredField("METAL_MAX");
                    f.setAccessible(true);
                    metalMax = f.getInt(null);
                    break;
                } catch (NoSuchFieldException ignored2) {
                    curCls = curCls.getSuperclass();
                }
            }

            // Metal is only raised, never lowered. For example, a merc holding 250 with a
            // METAL_MAX of 200 keeps 250.
            int cur = (int) getMetal.invoke(merc);
            if (cur < metalMax) {
                setMetal.invoke(merc, metalMax);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both must hold, so a save that stored the flag as true but no position reports false here.
     */
    public boolean hasEnemyBannerKnown() {
        return enemyBannerKnown && enemyBannerPos != null;
    }

    @Nullable
    public BlockPos getEnemyBannerPos() {
        return enemyBannerPos;
    }

    /**
     * immutable() makes the stored value independent of a MutableBlockPos that the caller may
     * change later.
     */
    public void rememberEnemyBannerPos(BlockPos pos) {
        this.enemyBannerKnown = true;
        this.enemyBannerPos = pos.immutable();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "main" with a 1-tick transition that loops the waver
        // animation.
        controllers.add(new AnimationController<>(this, "main", 1, state ->
                state.setAndContinue(BANNER_IDLE)
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Each tracked entry keeps its UUID, type, snapshot, remaining delay and awaiting flag, so a
     * countdown in progress resumes where it stopped after a reload. The enemy position is stored
     * as an X/Y/Z compound and is written only when it exists.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        tag.putBoolean(NBT_ENEMY_BANNER_KNOWN, enemyBannerKnown);
        if (enemyBannerPos != null) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", enemyBannerPos.getX());
            posTag.putInt("Y", enemyBannerPos.getY());
            posTag.putInt("Z", enemyBannerPos.getZ());
            tag.put(NBT_ENEMY_BANNER_POS, posTag);
        }

        // Save tracked mercs
        ListTag list = new ListTag();
        for (TrackedEntity tracked : trackedMercs) {
            CompoundTag mt = new CompoundTag();

            if (tracked.uuid != null) mt.putUUID("UUID", tracked.uuid);
            if (tracked.typeId != null) mt.putString("Type", tracked.typeId.toString());

            if (tracked.nbt != null) mt.put("Data", tracked.nbt);

            mt.putInt("RespawnDelay", tracked.respawnDelayTicks);
            mt.putBoolean("DeadAwaitingRespawn", tracked.deadAwaitingRespawn);
            list.add(mt);
        }

        tag.put(NBT_TRACKED_MERCS_TAG, list);
        tag.putInt("BannerTrackedCount", trackedMercs.size());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys fall back to defaults: the flag reads false, the position becomes null and
        // the list ends up empty.
        super.readAdditionalSaveData(tag);

        this.enemyBannerKnown = tag.getBoolean(NBT_ENEMY_BANNER_KNOWN);
        if (tag.contains(NBT_ENEMY_BANNER_POS, Tag.TAG_COMPOUND)) {
            CompoundTag posTag = tag.getCompound(NBT_ENEMY_BANNER_POS);

            int x = Mth.clamp(posTag.getInt("X"), Integer.MIN_VALUE, Integer.MAX_VALUE);
            int y = Mth.clamp(posTag.getInt("Y"), Integer.MIN_VALUE, Integer.MAX_VALUE);
            int z = Mth.clamp(posTag.getInt("Z"), Integer.MIN_VALUE, Integer.MAX_VALUE);

            this.enemyBannerPos = new BlockPos(x, y, z);
        } else {
            this.enemyBannerPos = null;
        }

        // Tracked mercs
        trackedMercs.clear();
        if (tag.contains(NBT_TRACKED_MERCS_TAG, Tag.TAG_LIST)) {
            ListTag list = tag.getList(NBT_TRACKED_MERCS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag mt = list.getCompound(i);

                // A random UUID matches no entity in the level, so such an entry only acts if it
                // was saved as awaiting respawn.
                java.util.UUID uuid = mt.hasUUID("UUID") ? mt.getUUID("UUID") : java.util.UUID.randomUUID();
                // An unparsable type gives null, which tryRespawnTrackedEntity treats as not
                // respawnable.
                net.minecraft.resources.ResourceLocation typeId =
                        net.minecraft.resources.ResourceLocation.tryParse(mt.getString("Type"));

                CompoundTag data = mt.contains("Data", Tag.TAG_COMPOUND) ? mt.getCompound("Data") : new CompoundTag();

                // A missing delay or flag reads as 0 or false, so such an entry resumes as alive.
                int delay = mt.getInt("RespawnDelay");
                TrackedEntity tracked = new TrackedEntity(uuid, typeId, data, delay);
                tracked.deadAwaitingRespawn = mt.getBoolean("DeadAwaitingRespawn");

                trackedMercs.add(tracked);
            }
        }
    }

    // Kills the nearest same-team banners when the per-team banner limit is exceeded.
    protected void enforceBannerLimitPerTeam() {
        // Called only from onAddedToLevel, and the limit is at least 1. Example: with a limit of 2
        // and three other living same-team banners, the overflow is (3 + 1) - 2 = 2, so the two
        // nearest others are killed and the new banner survives.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        int allowed = Math.max(1, ModCommonConfig.COMMON.mobs.teamBanner.maxBannersPerTeam.get());

        Tf2Team thisTeam = Tf2Teams.getTeam(this);

        java.util.List<AbstractTeamBannerEntity> sameTeamBanners = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : serverLevel.getAllEntities()) {
            if (!(entity instanceof AbstractTeamBannerEntity other)) continue;
            if (other == this) continue;
            if (!other.isAlive()) continue;
            if (Tf2Teams.getTeam(other) != thisTeam) continue;
            sameTeamBanners.add(other);
        }

        // Count includes this banner
        int overflow = (sameTeamBanners.size() + 1) - allowed;
        if (overflow <= 0) return;

        // Sorting by squared distance to this banner puts the nearest first.
        sameTeamBanners.sort(java.util.Comparator.comparingDouble(this::distanceToSqr));

        // Strict enforcement: kill the nearest banners first
        for (int i = 0; i < overflow && i < sameTeamBanners.size(); i++) {
            // genericKill has no attacking entity, so the hurt override lets it through whatever
            // the attack config says; each killed banner then runs die and its own
            // onBannerDestroyed.
            AbstractTeamBannerEntity other = sameTeamBanners.get(i);

            // Hard kill, treated as destroyed
            other.hurt(serverLevel.damageSources().genericKill(), Float.MAX_VALUE);
        }
    }

    @Override
    public void onAddedToLevel() {
        // The limit is checked only here, so existing banners are culled only when a new banner
        // joins the level.
        super.onAddedToLevel();
        if (this.level().isClientSide) return;

        // Force-load the surrounding chunks
        forceBannerChunks(true);

        enforceBannerLimitPerTeam();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // For projectiles getEntity is the shooter, so a forbidden mob's arrows are refused too.
        // Damage with no entity, such as the genericKill used for the banner limit, always reaches
        // super.hurt.
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            if (!canEntityTargetBanner(living)) {
                return false;
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Reached from lethal damage through super.hurt and directly from the respawn cost in
        // tryRespawnTrackedEntity; destruction handling runs after the vanilla death logic.
        super.die(source);
        onBannerDestroyed(source);
    }

    protected void onBannerDestroyed(DamageSource source) {
        // Enemy banners are updated before the message goes to every player in this banner's
        // level; the name in the message carries the faction colour from getName.
        if (this.level().isClientSide) return;

        // Let enemy banners pick a new enemy banner
        notifyEnemyBannersOfThisBannerDeath();

        // Broadcast destruction to all players
        Component msg = Component.translatable("message.tf2_mobs.banner_destroyed", this.getName());
        for (net.minecraft.world.entity.player.Player player : this.level().players()) {
            player.sendSystemMessage(msg);
        }
    }

    @Nullable
    protected AbstractTeamBannerEntity findReplacementEnemyBanner(@Nullable AbstractTeamBannerEntity currentEnemy) {
        // Scans every entity in the level, so the cost grows with the entity count. Comparing
        // squared distances picks the same winner as real distances without taking square roots.
        if (!(this.level() instanceof ServerLevel serverLevel)) return null;

        Tf2Team thisTeam = Tf2Teams.getTeam(this);
        AbstractTeamBannerEntity best = null;
        double bestDist = Double.MAX_VALUE;

        for (net.minecraft.world.entity.Entity entity : serverLevel.getAllEntities()) {
            if (!(entity instanceof AbstractTeamBannerEntity other)) continue;
            if (other == this) continue;
            if (other == currentEnemy) continue;
            if (!other.isAlive()) continue;

            Tf2Team otherTeam = Tf2Teams.getTeam(other);
            if (otherTeam == thisTeam) continue;

            double dist = this.distanceToSqr(other);
            if (dist < bestDist) {
                bestDist = dist;
                best = other;
            }
        }

        // Returns null when no enemy banner exists.
        return best;
    }

    /**
     * Called on each living banner of another team by the destroyed banner. The nearest remaining
     * enemy is remembered even when the destroyed banner was not this one's current target.
     */
    public void onEnemyBannerDestroyed(AbstractTeamBannerEntity destroyedBanner) {
        if (this.level().isClientSide) return;
        if (destroyedBanner == null) return;

        // Only care about enemy team banners
        if (Tf2Teams.getTeam(destroyedBanner) == Tf2Teams.getTeam(this)) return;

        // nearest replacement enemy banner
        AbstractTeamBannerEntity replacement = findReplacementEnemyBanner(destroyedBanner);
        if (replacement != null) {
            rememberEnemyBannerPos(replacement.blockPosition());
        } else {
            // No enemy banner is left: forget the fallen one so the scan looks for the next.
            this.enemyBannerKnown = false;
            this.enemyBannerPos = null;
        }
    }

    protected void notifyEnemyBannersOfThisBannerDeath() {
        // Each living banner whose team differs from this one re-picks its nearest enemy banner,
        // with this one excluded.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        Tf2Team thisTeam = Tf2Teams.getTeam(this);
        for (net.minecraft.world.entity.Entity entity : serverLevel.getAllEntities()) {
            if (!(entity instanceof AbstractTeamBannerEntity other)) continue;
            if (other == this) continue;
            if (!other.isAlive()) continue;

            Tf2Team otherTeam = Tf2Teams.getTeam(other);
            if (otherTeam == thisTeam) continue;

            other.onEnemyBannerDestroyed(this);
        }
    }

    /**
     * A null attacker is always allowed. MercEntity and its subclasses follow mercsAttackBanner,
     * and every other living entity, players included, follows otherMobsAttackBanner.
     */
    protected boolean canEntityTargetBanner(@Nullable LivingEntity attacker) {
        if (attacker == null) return true;

        // mercs?
        if (attacker instanceof MercEntity) {
            return ModCommonConfig.COMMON.mobs.teamBanner.mercsAttackBanner.get();
        }

        // Non-merc mobs?
        return ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.get();
    }

    protected void tickPreventIllegalTargeting() {
        // Returns before any entity query when both options allow attacks. Otherwise, mobs within
        // 32 blocks of the banner's box that target it are checked every tick; mobs farther away
        // keep their target until they come within range.
        if (this.level().isClientSide) return;

        boolean blockMercs = !ModCommonConfig.COMMON.mobs.teamBanner.mercsAttackBanner.get();
        boolean blockOthers = !ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.get();

        if (!blockMercs && !blockOthers) {
            return; // nothing to enforce
        }

        // Any nearby Mob targeting this banner?
        double radius = 32.0;
        java.util.List<net.minecraft.world.entity.Mob> mobs =
                this.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                        this.getBoundingBox().inflate(radius),
                        mob -> mob.isAlive() && mob.getTarget() == this);

        for (net.minecraft.world.entity.Mob mob : mobs) {
            if (!canEntityTargetBanner(mob)) {
                mob.setTarget(null);
            }
        }
    }

    /**
     * Applied to the name by getName, which also colours the boss bar title and the destruction
     * message.
     */
    protected abstract net.minecraft.ChatFormatting getFactionColor();

    /**
     * A custom name takes precedence over the type name. copy() applies the style to a new
     * component, so the original name component is left unstyled.
     */
    @Override
    public Component getName() {
        // Base name
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();

        return base.copy().withStyle(getFactionColor());
    }
}
