// Stand-in for the host API net.minecraft.world.entity.Mob, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected final Sensing sensing;
    public int ambientSoundTime;
    protected int xpReward;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive, leftHanded;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 0.085F);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }

    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(
                this, target, net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }
    public boolean isWithinMeleeAttackRange(LivingEntity e) { return getAttackBoundingBox().intersects(e.getBoundingBox()); }
    protected AABB getAttackBoundingBox() { return getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6); }
    /**
     * The game's doHurtTarget also applies enchantment effects to damage, knockback and
     * post-attack effects; this stub uses only the raw attack damage and knockback attribute
     * values.
     */
    public boolean doHurtTarget(Entity target) {
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), dmg);
        if (hit) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (kb > 0 && target instanceof LivingEntity l) {
                l.knockback(kb * 0.5F, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hit;
    }

    @Nullable public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        var follow = getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null && follow.getModifier(RANDOM_SPAWN_BONUS_ID) == null)
            follow.addPermanentModifier(new AttributeModifier(RANDOM_SPAWN_BONUS_ID, random.nextGaussian() * 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        setLeftHanded(random.nextFloat() < 0.05F);
        return data;
    }
    private static final net.minecraft.resources.ResourceLocation RANDOM_SPAWN_BONUS_ID = net.minecraft.resources.ResourceLocation.withDefaultNamespace("random_spawn_bonus");

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean removeWhenFarAway(double distSqr) { return true; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    /**
     * The game also despawns mobs in peaceful difficulty. It also removes a mob idle for over 600
     * ticks by random chance beyond the near range, and it reads both distances from the mob
     * category. This stub only uses the fixed 128 and 32 block limits.
     */
    public void checkDespawn() {
        if (persistenceRequired || requiresCustomPersistence()) { noActionTime = 0; return; }
        Entity p = level().getNearestPlayer(this, -1.0);
        var result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobDespawnEvent(this, (net.minecraft.server.level.ServerLevel) level())).getResult();
        if (result != net.neoforged.neoforge.event.entity.living.MobDespawnEvent.Result.DEFAULT) {
            if (result == net.neoforged.neoforge.event.entity.living.MobDespawnEvent.Result.ALLOW) discard(); else noActionTime = 0;
            return;
        }
        if (p == null) return;
        double d = p.distanceToSqr(this);
        if (d > 128 * 128 && removeWhenFarAway(d)) discard();
        if (d < 32 * 32) noActionTime = 0;
    }
    @Override protected int getExperienceReward(net.minecraft.server.level.ServerLevel level, @Nullable Entity killer) { return xpReward; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean b) { noAi = b; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean b) { aggressive = b; }
    public void setLeftHanded(boolean b) { leftHanded = b; }
    /**
     * Always false in this stub, whereas the game returns true while a leash holds the mob.
     */
    public boolean isLeashed() { return false; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.get(slot); }
    @Override protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean byPlayer) {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            var stack = getItemBySlot(s);
            float c = getEquipmentDropChance(s);
            if (!stack.isEmpty() && (c > 1.0F || (byPlayer && random.nextFloat() < c))) { spawnAtLocation(stack); setItemSlot(s, net.minecraft.world.item.ItemStack.EMPTY); }
        }
    }
    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }
    public boolean isWithinRestriction(BlockPos pos) { return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius); }

    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }
    public void lookAt(Entity e, float maxYaw, float maxPitch) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        double dy = (e instanceof LivingEntity l ? l.getEyeY() : (e.getBoundingBox().minY + e.getBoundingBox().maxY) / 2.0) - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F, pitch = (float) (-(Mth.atan2(dy, h) * Mth.RAD_TO_DEG));
        setXRot(rotlerp(getXRot(), pitch, maxPitch));
        setYRot(rotlerp(getYRot(), yaw, maxYaw));
    }
    private static float rotlerp(float from, float to, float max) { return from + Mth.clamp(Mth.wrapDegrees(to - from), -max, max); }
    @Override public void setSpeed(float speed) { super.setSpeed(speed); setZza(speed); }

    public int getAmbientSoundInterval() { return 80; }
    @Nullable protected SoundEvent getAmbientSound() { return null; }
    public void playAmbientSound() { SoundEvent s = getAmbientSound(); if (s != null) playSound(s, getSoundVolume(), getVoicePitch()); }
    @Override protected void playHurtSound(net.minecraft.world.damagesource.DamageSource source) { ambientSoundTime = -getAmbientSoundInterval(); super.playHurtSound(source); }

    @Override public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) { ambientSoundTime = -getAmbientSoundInterval(); playAmbientSound(); }
    }
    /**
     * The game's Mob also picks up nearby items here when it is allowed to pick up loot; this stub
     * adds nothing to the living-entity step.
     */
    @Override public void aiStep() { super.aiStep(); }
    /**
     * The game runs sensing and full goal selection only on alternate ticks, ticking just the
     * running goals in between; this stub runs every part on every tick.
     */
    @Override protected final void serverAiStep() {
        noActionTime++;
        if (noAi) return;
        checkDespawn();
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
    protected void customServerAiStep() {}
    @Override protected boolean isImmobile() { return super.isImmobile() || noAi; }

    /**
     * The game also saves equipment, drop chances and leash data. This stub saves only these three
     * flags, so a drop chance changed on a mob returns to the constructor's 0.085 after loading.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
