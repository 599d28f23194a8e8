// Stand-in for the host API net.minecraft.world.entity.Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.capabilities.EntityCapability;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow, minorHorizontalCollision;
    public int invulnerableTime;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;
    private int remainingFireTicks;
    private boolean noGravity, invulnerable, silent, invisible, glowing, shiftKeyDown, sprinting, swimming, customNameVisible;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    public int portalCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The UUID is made from two raw random longs. The game's helper also forces the version-4
        // and variant bits.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.stringUUID = uuid.toString();
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    // identity
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    @Nullable public <T> T getCapability(EntityCapability<T, Void> cap) { return cap.getCapability(this, null); }
    @Nullable public <T, C> T getCapability(EntityCapability<T, C> cap, C context) { return cap.getCapability(this, context); }

    // position
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }
    public Vec3 getPosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ())); }
    public double getEyeY() { return position.y + eyeHeight; }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight, Mth.lerp(partialTick, zo, getZ())); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setOldPosAndRot() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot; }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot % 360.0F); setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F); setOldPosAndRot(); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /**
     * The stub only reassigns the level field and moves the entity. The game removes the entity
     * from its old level and places it in the new one when the level differs.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot) { this.level = level; moveTo(x, y, z, yRot, xRot); return true; }

    // rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot()); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * Mth.DEG_TO_RAD, y = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(getDeltaMovement().add(v)); }
    public void push(double x, double y, double z) { setDeltaMovement(getDeltaMovement().add(x, y, z)); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ(), d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d); dx /= d; dz /= d; double f = Math.min(1.0, 1.0 / d) * 0.05; dx *= f; dz *= f;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }
    /**
     * Collision here tests just the four corners of the box against block collision shapes at a
     * few heights. The game sweeps the whole bounding box against block shapes and nearby
     * collidable entities.
     */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) { setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z); return; }
        double nx = getX() + delta.x, ny = getY() + delta.y, nz = getZ() + delta.z;
        horizontalCollision = false; verticalCollision = false; verticalCollisionBelow = false;
        if ((delta.x != 0 || delta.z != 0) && level != null) {
            double half = getBbWidth() / 2.0 - 1.0E-4;
            if (blocksAt(nx, getY() + 0.01, nz, half)) {
                double step = maxUpStep();
                if (onGround && step > 0 && !blocksAt(nx, Math.floor(getY()) + 1.0 + 0.01, nz, half)
                        && Math.floor(getY()) + 1.0 - getY() <= step) { ny = Math.max(ny, Math.floor(getY()) + 1.0); }
                else { nx = getX(); nz = getZ(); horizontalCollision = true; }
            }
        }
        boolean grounded = false;
        if (level != null && delta.y <= 0) {
            double half = getBbWidth() / 2.0 - 1.0E-4;
            int top = (int) Math.floor(getY() + 1.0E-7);
            for (int by = top - 1; by >= (int) Math.floor(ny) - 1; by--) {
                if (blocksAt(nx, by + 0.5, nz, half) && ny < by + 1.0) { ny = by + 1.0; grounded = true; break; }
            }
            if (!grounded && blocksAt(nx, ny - 1.0E-3, nz, half)) { ny = Math.floor(ny - 1.0E-3) + 1.0; grounded = true; }
            if (grounded) { verticalCollision = true; verticalCollisionBelow = true; }
        } else if (level != null && delta.y > 0) {
            double half = getBbWidth() / 2.0 - 1.0E-4;
            if (blocksAt(nx, ny + getBbHeight(), nz, half)) { ny = getY(); verticalCollision = true; }
        }
        setPos(nx, ny, nz);
        boolean wasOnGround = onGround;
        this.onGround = grounded;
        if (grounded) {
            if (!wasOnGround || fallDistance > 0) { BlockPos on = getOnPos(); checkFallDamage(delta.y, true, level.getBlockState(on), on); }
        } else if (delta.y < 0) {
            fallDistance -= (float) delta.y;
        }
        Vec3 m = getDeltaMovement();
        if (horizontalCollision) setDeltaMovement(0.0, m.y, 0.0);
        if (verticalCollision) setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
    }
    private boolean blocksAt(double x, double y, double z, double half) {
        for (double ox : new double[] {-half, half}) for (double oz : new double[] {-half, half}) {
            BlockPos p = BlockPos.containing(x + ox, y, z + oz);
            BlockState s = level.getBlockState(p);
            if (!s.getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }
    public float maxUpStep() { return 0.0F; }
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // The stub calls causeFallDamage directly with multiplier 1. The game passes landing
        // through the block's fallOn, so blocks such as hay bales can scale the damage.
        if (onGround && fallDistance > 0.0F) { causeFallDamage(fallDistance, 1.0F, damageSources().fall()); resetFallDistance(); }
    }
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    protected void applyGravity() { double g = getGravity(); if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0)); }

    // bounding box and dimensions
    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { this.dimensions = getDimensions(getPose()); this.eyeHeight = dimensions.eyeHeight(); setPos(getX(), getY(), getZ()); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { if (this.pose != pose) { this.pose = pose; refreshDimensions(); } }
    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ticking
    public void tick() { baseTick(); }
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); xRotO = getXRot(); yRotO = getYRot();
        if (invulnerableTime > 0) invulnerableTime--;
        // Burning counts down one tick at a time even for fire-immune entities, and it also hurts
        // while in lava. The game burns fire off fire-immune entities four ticks at a time and
        // skips this damage in lava.
        if (remainingFireTicks > 0) {
            if (!level.isClientSide && remainingFireTicks % 20 == 0 && !fireImmune()) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        if (portalCooldown > 0) portalCooldown--;
        if (firstTick) refreshDimensions();
        firstTick = false;
        tickCount++;
    }

    // removal
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    /**
     * Removal only changes this entity's own state here. The game also reports the reason through
     * the level callback so the level drops the entity.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        ejectPassengers();
        onRemovedFromLevel();
    }
    public void onRemovedFromLevel() {}
    public void onAddedToLevel() { refreshDimensions(); }
    /**
     * Unlike the game, this does not also refuse to save a vehicle whose only passenger is a
     * player.
     */
    public boolean shouldBeSaved() { return (removalReason == null || removalReason.shouldSave()) && !isPassenger(); }

    // damage
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * The stub checks two fixed keys instead of the game's bypasses-invulnerability tag. It also
     * leaves out the game's cases for creative players, fire damage to fire-immune entities and
     * fall damage to fall-immune types.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || (invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL) && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)); }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    public void clearFire() { setRemainingFireTicks(0); }
    /**
     * Always true here, while the game returns false for entity types in the freeze-immune tag.
     */
    public boolean canFreeze() { return true; }
    /**
     * The stub only reads the fluid in the entity's own block. The game tests the bounding box
     * against fluid heights each tick and keeps the result in a flag.
     */
    public boolean isInWater() { return level != null && !level.getFluidState(blockPosition()).isEmpty() && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    /**
     * Rain is ignored here, whereas the game also counts being rained on.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInLava() { return level != null && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA); }
    public boolean isPushedByFluid() { return true; }
    public boolean isInFluidType() { return isInWater() || isInLava(); }
    public int getMaxFallDistance() { return 3; }
    /** Sky light stands in for block light here: 1 under open sky by day, else 0. */
    public float getLightLevelDependentMagicValue() { return level != null && level.isDay() && level.canSeeSky(BlockPos.containing(getX(), getEyeY(), getZ())) ? 1.0F : 0.0F; }
    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return true; }
    public void handleEntityEvent(byte id) {}
    public void sendSystemMessage(Component message) {}
    public boolean killedEntity(ServerLevel level, LivingEntity killed) { return true; }

    // flags
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    /**
     * Team rules are ignored here. The game lets spectators see the entity and lets teammates see
     * it when their team shows friendly invisibles.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isSilent() { return silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    /**
     * Crouching follows the shift key here, while the game checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isDiscrete() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isAlliedTo(Entity other) { return other != null && isAlliedTo(other.getTeam()); }
    public boolean isAlliedTo(@Nullable net.minecraft.world.scores.Team team) { return getTeam() != null && getTeam().isAlliedTo(team); }
    @Nullable public net.minecraft.world.scores.PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public String getScoreboardName() { return getStringUUID(); }

    // names
    public Component getName() { Component c = getCustomName(); return c != null ? c : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * The stub returns the bare name. The game adds team formatting, a hover event and an
     * insertion to it.
     */
    public Component getDisplayName() { return getName(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    // riding
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassengerOfSameVehicle(Entity e) { return vehicle != null && vehicle == e.vehicle; }
    public boolean startRiding(Entity e) { return startRiding(e, false); }
    /**
     * Any other entity is accepted as a vehicle. The game also refuses vehicles that cannot take
     * this passenger and cycles where the vehicle already rides this entity.
     */
    public boolean startRiding(Entity e, boolean force) { if (e == this || e == vehicle) return false; stopRiding(); vehicle = e; e.passengers.add(this); return true; }
    public void stopRiding() { if (vehicle != null) { Entity v = vehicle; vehicle = null; v.passengers.remove(this); } }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }

    // sound
    public void playSound(SoundEvent sound, float volume, float pitch) { if (!isSilent() && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch); }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    // tracking
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}

    // drops
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // persistent data (NeoForge)
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // save / load
    @Nullable protected final String getEncodeId() {
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }
    public boolean save(CompoundTag tag) { if (isPassenger()) return false; return saveAsPassenger(tag); }
    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 m = getDeltaMovement();
        tag.put("Motion", newDoubleList(m.x, m.y, m.z));
        ListTag rot = new ListTag(); rot.add(FloatTag.valueOf(getYRot())); rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", getUUID());
        // Only the name's plain text is written, and load reads it back as a literal, so
        // translation keys and styling are lost. The game stores the full component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) { ListTag l = new ListTag(); for (String t : tags) l.add(net.minecraft.nbt.StringTag.valueOf(t)); tag.put("Tags", l); }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag att = serializeAttachments(registryAccess());
        if (att != null) tag.put(ATTACHMENTS_NBT_KEY, att);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag l = new ListTag();
            for (Entity p : passengers) { CompoundTag pt = new CompoundTag(); if (p.saveAsPassenger(pt)) l.add(pt); }
            if (!l.isEmpty()) tag.put("Passengers", l);
        }
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        // Motion and position are applied as stored. The game zeroes any motion axis above 10 and
        // clamps position to the world's coordinate limits.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        setYHeadRot(getYRot()); setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName", 8)) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        if (tag.contains("Tags", 9)) { ListTag l = tag.getList("Tags", 8); for (int i = 0; i < l.size(); i++) tags.add(l.getString(i)); }
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains(ATTACHMENTS_NBT_KEY, 10)) deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }
    protected ListTag newDoubleList(double... values) { ListTag l = new ListTag(); for (double d : values) l.add(DoubleTag.valueOf(d)); return l; }

    // interaction
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + getId() + " " + getX() + "," + getY() + "," + getZ() + "]"; }
}
