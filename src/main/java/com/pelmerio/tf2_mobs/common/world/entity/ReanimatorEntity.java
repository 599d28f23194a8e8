/*
 * Stands in for a fallen merc as a stationary marker that holds the merc's saved NBT snapshot and
 * entity type id, and brings the merc back once its own health reaches its maximum. createFromMerc
 * fills the snapshot and places the marker. Each server tick checks the health condition and calls
 * reviveStoredMerc, which rebuilds the merc from the snapshot, clears it and switches the marker
 * to an inactive 1-health state. die instead spawns the stored merc and kills it, then drops a
 * deactivated reanimator item. The active flag and merc class are synced for client animation. The
 * snapshot fields exist only on the server and persist through save data, and resolvingStoredMerc
 * keeps revive and death from running inside each other.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.item.ReanimatorItem;
import com.pelmerio.tf2_mobs.common.item.ReanimatorMercClass;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ReanimatorEntity extends MercEntity implements GeoEntity {
    /**
     * Synced flag: true from creation until a revive succeeds. It drives the spin animation and
     * the interaction message.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
        SynchedEntityData.defineId(ReanimatorEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced ordinal of the stored merc's class, so clients can tell which merc is held; it is
     * reset to UNKNOWN once the snapshot is cleared.
     */
    private static final EntityDataAccessor<Integer> DATA_MERC_CLASS =
        SynchedEntityData.defineId(ReanimatorEntity.class, EntityDataSerializers.INT);

    private static final String TAG_STORED_MERC = "StoredMerc";
    private static final String TAG_STORED_TYPE = "StoredMercType";

    /**
     * Full save of the dead merc, taken without its type id. It is null once the merc is revived,
     * or when a load finds no compound under StoredMerc.
     */
    @Nullable
    private CompoundTag storedMercTag;
    /**
     * Registry id used to recreate the right entity type from storedMercTag; both fields must be
     * non-null for hasStoredMerc to hold.
     */
    @Nullable
    private ResourceLocation storedMercType;
    /**
     * Re-entry guard, server-side only and not saved: true while a revive or death is in progress,
     * so neither path starts again meanwhile.
     */
    private boolean resolvingStoredMerc;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("hologram.spin");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public ReanimatorEntity(EntityType<? extends ReanimatorEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoGravity(false);
    }

    @Override
    public WeaponSlot decideCombatSlot() {
        return WeaponSlot.PRIMARY;
    }

    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        return 1000;
    }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        return 0;
    }

    @Override
    public int maxAmmo(WeaponSlot slot) {
        return 0;
    }

    @Override
    public boolean acceptsDispenserEffects() {
        return false;
    }

    /**
     * Zero speed, follow range and attack damage keep it still and harmless; full knockback
     * resistance matches the empty knockback override. 30 is the health to reach for a revive.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 30.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.FOLLOW_RANGE, 0.0D)
            .add(Attributes.ATTACK_DAMAGE, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTIVE, true);
        builder.define(DATA_MERC_CLASS, ReanimatorMercClass.UNKNOWN.ordinal());
    }

    @Override
    protected void registerGoals() {
    }

    /**
     * Returns null, and stores nothing, if the entity cannot be created or the merc's type has no
     * registry key; the caller must still add the returned entity to the level. Health starts at 5
     * of 30, so 25 points must be restored before tick triggers a revive.
     */
    public static ReanimatorEntity createFromMerc(ServerLevel level, MercEntity merc) {
        ReanimatorEntity reanimator = ModEntities.REANIMATOR.get().create(level);
        if (reanimator == null) {
            return null;
        }

        CompoundTag mercTag = new CompoundTag();
        // Saves the merc's full state, minus its type id, which is kept separately in
        // storedMercType.
        merc.saveWithoutId(mercTag);

        ResourceLocation mercType = BuiltInRegistries.ENTITY_TYPE.getKey(merc.getType());
        if (mercType == null) {
            return null;
        }

        reanimator.storedMercTag = mercTag;
        reanimator.storedMercType = mercType;
        reanimator.setMercClass(ReanimatorMercClass.fromMerc(merc));
        reanimator.setActive(true);

        Tf2Team team = Tf2Teams.getTeam(merc);
        Tf2Teams.setTeamLocal(reanimator, team);

        // Keeps the merc's yaw but zeroes pitch so the marker stands level.
        reanimator.moveTo(merc.getX(), merc.getY(), merc.getZ(), merc.getYRot(), 0.0F);
        level.playSound(null, reanimator.getX(), reanimator.getY(), reanimator.getZ(), ModSounds.MERC_DIE.get(), SoundSource.NEUTRAL, 0.5F, 1.0F);
        reanimator.setHealth(5.0F);
        reanimator.setPersistenceRequired();
        return reanimator;
    }

    public boolean isActive() {
        return this.entityData.get(DATA_ACTIVE);
    }

    public boolean isActiveClient() {
        return this.isActive();
    }

    public void setActive(boolean active) {
        this.entityData.set(DATA_ACTIVE, active);
    }

    public ReanimatorMercClass getMercClass() {
        return ReanimatorMercClass.fromOrdinal(this.entityData.get(DATA_MERC_CLASS));
    }

    public ReanimatorMercClass getMercClassClient() {
        return this.getMercClass();
    }

    public void setMercClass(ReanimatorMercClass mercClass) {
        if (mercClass == null) {
            mercClass = ReanimatorMercClass.UNKNOWN;
        }
        this.entityData.set(DATA_MERC_CLASS, mercClass.ordinal());
    }

    public boolean hasStoredMerc() {
        return this.storedMercTag != null && this.storedMercType != null;
    }

    @Nullable
    public CompoundTag getStoredMercTagCopy() {
        // Returns a copy so callers cannot change the snapshot used for the revive.
        return this.storedMercTag == null ? null : this.storedMercTag.copy();
    }

    @Nullable
    public ResourceLocation getStoredMercType() {
        return this.storedMercType;
    }

    @Override
    public boolean canBeHired() {
        return false;
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypes.GENERIC_KILL)) {
            return super.hurt(source, amount);
        }

        Entity attacker = source.getEntity();
        if (!(attacker instanceof Player)) {
            return false;
        }

        return super.hurt(source, Math.min(amount, 2.0F));
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ReanimatorActive", this.isActive());
        tag.putInt("ReanimatorMercClass", this.getMercClass().ordinal());
        if (this.storedMercTag != null) {
            tag.put(TAG_STORED_MERC, this.storedMercTag.copy());
        }
        if (this.storedMercType != null) {
            tag.putString(TAG_STORED_TYPE, this.storedMercType.toString());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without the key loads as active, matching the default in defineSynchedData.
        this.setActive(!tag.contains("ReanimatorActive") || tag.getBoolean("ReanimatorActive"));
        this.setMercClass(ReanimatorMercClass.fromOrdinal(tag.getInt("ReanimatorMercClass")));

        // NBT type 10 is compound and 8 is string; a key holding another type loads as no
        // snapshot. tryParse yields null for a malformed id, which also leaves hasStoredMerc
        // false.
        if (tag.contains(TAG_STORED_MERC, 10)) {
            this.storedMercTag = tag.getCompound(TAG_STORED_MERC).copy();
        } else {
            this.storedMercTag = null;
        }

        if (tag.contains(TAG_STORED_TYPE, 8)) {
            this.storedMercType = ResourceLocation.tryParse(tag.getString(TAG_STORED_TYPE));
        } else {
            this.storedMercType = null;
        }

        // Max health is set to match the loaded flag: 30 while waiting for a revive, 1 once spent,
        // with current health clamped to 1 in the inactive case.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(this.isActive() ? 30.0D : 1.0D);
        }
        if (!this.isActive()) {
            this.setHealth(Math.min(this.getHealth(), 1.0F));
        }
    }

    @Override
    public void tick() {
        super.tick();

        this.setCombatTrigger(false);
        this.setTarget(null);

        this.getNavigation().stop();
        Vec3 movement = this.getDeltaMovement();
        this.setDeltaMovement(0.0D, movement.y, 0.0D);

        if (this.isOnFire()) {
            this.clearFire();
        }

        // Server only: a revive runs once health reaches the maximum, e.g. 30 of 30 while active.
        // If it fails, the snapshot is kept and the check repeats on the next tick.
        if (!this.level().isClientSide && this.isActive() && !this.resolvingStoredMerc
                && this.hasStoredMerc() && this.getHealth() >= this.getMaxHealth()) {
            reviveStoredMerc();
        }
    }

    @Nullable
    private MercEntity createStoredMerc(ServerLevel level) {
        if (this.storedMercTag == null || this.storedMercType == null) {
            return null;
        }

        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(this.storedMercType).orElse(null);
        if (entityType == null) {
            return null;
        }

        Entity created = entityType.create(level);
        if (!(created instanceof MercEntity merc)) {
            if (created != null) {
                created.discard();
            }
            return null;
        }

        CompoundTag mercTag = this.storedMercTag.copy();
        merc.load(mercTag);
        // The merc appears at the marker's current position and facing, not where it died, and
        // starts without motion.
        merc.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        merc.setDeltaMovement(Vec3.ZERO);
        merc.setInstalledReanimator(false);
        return merc;
    }

    private void playReanimatorSound(@Nullable SoundEvent sound) {
        if (sound != null && !this.level().isClientSide) {
            this.level().playSound(null, this.blockPosition(), sound, SoundSource.NEUTRAL, 0.5F, 1.0F);
            return;
        }
    }

    private void playReanimatorDeathSound(@Nullable SoundEvent sound) {
        if (sound != null && !this.level().isClientSide) {
            this.level().playSound(null, this.blockPosition(), ModSounds.MERC_DIE.get(), SoundSource.NEUTRAL, 0.5F, 1.0F);
            return;
        }
    }

    /**
     * Order matters. The guard is set before anything spawns. The snapshot is cleared and the
     * marker deactivated only after addFreshEntity succeeds, so a failed add leaves everything
     * ready for a retry. The owner trigger needs the merc to be loaded first, since getOwner reads
     * its saved state.
     */
    private void reviveStoredMerc() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (this.resolvingStoredMerc || !this.isActive() || !this.hasStoredMerc()) {
            return;
        }

        this.resolvingStoredMerc = true;

        MercEntity merc = this.createStoredMerc(serverLevel);
        if (merc == null) {
            this.resolvingStoredMerc = false;
            return;
        }

        // Effects, fire and damage carried in the snapshot are wiped, so the merc returns at full
        // health.
        merc.removeAllEffects();
        merc.clearFire();
        merc.setRemainingFireTicks(0);
        merc.setHealth(merc.getMaxHealth());

        if (!serverLevel.addFreshEntity(merc)) {
            merc.discard();
            this.resolvingStoredMerc = false;
            return;
        }

        if (merc.getOwner() instanceof ServerPlayer player) {
            ModCriteriaTriggers.MERC_REVIVED.get().trigger(player);
        }

        this.clearStoredMerc();
        this.deactivateAfterRevive();
        this.playReanimatorSound(ModSounds.MERC_REVIVED.get());
        merc.playReviveVoiceLine();
        this.resolvingStoredMerc = false;
    }

    private void clearStoredMerc() {
        this.storedMercTag = null;
        this.storedMercType = null;
        this.setMercClass(ReanimatorMercClass.UNKNOWN);
    }

    /**
     * Drops max health to 1 and health to 1, so that after a revive tick no longer sees the marker
     * as active, and a single hit of any allowed damage destroys it.
     */
    private void deactivateAfterRevive() {
        this.setActive(false);
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(1.0D);
        }
        this.setHealth(1.0F);
    }

    /**
     * Puts the stored merc back into the world at full health, then applies a generic kill of
     * Float.MAX_VALUE, so the merc dies through its own death handling rather than simply
     * vanishing. Nothing happens if it cannot be created or added.
     */
    private void killStoredMerc(ServerLevel serverLevel) {
        MercEntity merc = this.createStoredMerc(serverLevel);
        if (merc == null) {
            return;
        }

        merc.setHealth(merc.getMaxHealth());
        if (!serverLevel.addFreshEntity(merc)) {
            merc.discard();
            return;
        }

        merc.hurt(serverLevel.damageSources().genericKill(), Float.MAX_VALUE);
    }

    private DamageSource resolveStoredMercDeathSource(ServerLevel level, DamageSource reanimatorDeathCause) {
        return level.damageSources().genericKill();
    }

    /**
     * The dropped item carries this marker's team, as set by ReanimatorItem.makeDeactivated.
     */
    private void dropDischargedReanimator() {
        Tf2Team team = Tf2Teams.getTeam(this);
        ItemStack stack = new ItemStack(ModItems.REANIMATOR.get());
        ReanimatorItem.makeDeactivated(stack, team, this.level());
        this.spawnAtLocation(stack);
    }

    @Override
    public void die(DamageSource cause) {
        if (this.level().isClientSide) {
            return;
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            if (this.resolvingStoredMerc) {
                return;
            }
            this.resolvingStoredMerc = true;

            if (this.isActive() && this.hasStoredMerc()) {
                this.killStoredMerc(serverLevel);
            }

            this.dropDischargedReanimator();
        }
        this.discard();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The hologram spins in a loop only while the marker is active; once inactive, the
        // controller stops.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            if (!this.isActive()) {
                return PlayState.STOP;
            }
            return state.setAndContinue(IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (this.isActive()) {
            float healthRemaining = Math.max(0.0F, this.getMaxHealth() - this.getHealth());
            player.displayClientMessage(Component.translatable("message.tf2_mobs.reanimator.revive_health",
                formatHealth(healthRemaining)), true);
        } else {
            player.displayClientMessage(Component.translatable("message.tf2_mobs.reanimator.inactive"), true);
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Whole values print without decimals (5.0 becomes "5"); others print with one decimal.
     * Locale.ROOT fixes the decimal separator as a dot.
     */
    private static String formatHealth(float health) {
        if (health == Mth.floor(health)) {
            return Integer.toString(Mth.floor(health));
        }
        return String.format(Locale.ROOT, "%.1f", health);
    }
}
