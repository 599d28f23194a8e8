/*
 * Serves as the base for robot mercenaries, adding a synced and saved giant flag that drives
 * hitbox scale, ammo multipliers, combat distance multipliers and aim turn speed. Robots whose Tf2
 * team is ROBOTS count as wave robots: they get infinite non-melee ammo and are always aggressive.
 * Player-built robots keep finite ammo and may lock an empty weapon. The special toggle stays
 * forced off unless a subclass allows it. Voice sounds are sent from the server through
 * RobotVoiceSoundNetworking, and the vanilla death sound is replaced by robotDeathVoiceSound,
 * played in die.
 */
package com.pelmerio.tf2_mobs.common.world.entity.robots;

import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceSoundNetworking;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.RobotLike;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class RobotMercEntity extends MercEntity implements RobotLike {
    /**
     * Synced so clients learn of giant changes and recompute their hitbox in onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Boolean> DATA_GIANT_ROBOT =
            SynchedEntityData.defineId(RobotMercEntity.class, EntityDataSerializers.BOOLEAN);

    protected RobotMercEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setFactionId(Tf2Team.ROBOTS.id);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_GIANT_ROBOT, false);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("RobotGiant", this.isGiantRobot());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // A missing key resets the flag to false, and it is set before the superclass reads the
        // rest of the save.
        if (tag.contains("RobotGiant")) {
            this.entityData.set(DATA_GIANT_ROBOT, tag.getBoolean("RobotGiant"));
        } else {
            this.entityData.set(DATA_GIANT_ROBOT, false);
        }
        super.readAdditionalSaveData(tag);
        // Clears any saved toggle state for subclasses that do not allow the special toggle.
        if (!this.robotAllowsSpecialToggle()) {
            super.setSpecialToggleOn(false);
        }
        // Recomputes the hitbox so a loaded giant gets its scaled size.
        this.refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_GIANT_ROBOT.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public boolean isRobot() {
        return true;
    }

    @Override
    public boolean isGiantRobot() {
        return this.entityData.get(DATA_GIANT_ROBOT);
    }

    public void setGiantRobot(boolean value) {
        boolean old = this.isGiantRobot();
        this.entityData.set(DATA_GIANT_ROBOT, value);
        this.refreshDimensions();
        // Dimensions refresh on every call, but the hook runs only on the server and only when the
        // value actually changes.
        if (!this.level().isClientSide && old != value) {
            this.onGiantRobotChanged(value);
        }
    }

    protected void onGiantRobotChanged(boolean giant) {
    }

    /**
     * For example, a giant with a base eye height of 1.6 gets 1.6 × 1.85 = 2.96 from
     * scaleRobotEyeHeight.
     */
    public float robotHitboxScale() {
        return this.isGiantRobot() ? this.giantRobotHitboxScale() : 1.0F;
    }

    protected float giantRobotHitboxScale() {
        return 1.85F;
    }

    protected float scaleRobotEyeHeight(float base) {
        return base * this.robotHitboxScale();
    }

    @Override
    public boolean isWaveRobot() {
        return Tf2Teams.getTeam(this) == Tf2Team.ROBOTS;
    }

    public boolean wasBuiltByPlayer() {
        // True only for robots that have an owner UUID and are not on the ROBOTS team.
        return this.getOwnerUUID() != null && !this.isWaveRobot();
    }

    public boolean hasInfiniteAmmo() {
        return this.isWaveRobot();
    }

    @Override
    public boolean hasAmmo(WeaponSlot slot) {
        // For robots with infinite ammo, non-melee slots report ammo and consumption succeeds
        // without calling super, so counts never drop. A slot whose maxAmmo is 0 still reports
        // empty.
        if (slot != WeaponSlot.MELEE && this.hasInfiniteAmmo()) {
            return this.maxAmmo(slot) > 0;
        }
        return super.hasAmmo(slot);
    }

    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot != WeaponSlot.MELEE && this.hasInfiniteAmmo()) {
            return this.maxAmmo(slot) > 0;
        }
        return super.tryConsumeAmmo(slot, amount);
    }

    /**
     * Locks only when ammo is finite, the slot is not melee, it is empty, it actually uses ammo,
     * and the subclass forbids switching away. With the default canSwitchAwayFromEmptyWeapon it
     * never locks.
     */
    public boolean shouldLockWeaponOutOfAmmo(WeaponSlot slot) {
        if (this.hasInfiniteAmmo()) {
            return false;
        }
        if (slot == WeaponSlot.MELEE) {
            return false;
        }
        if (this.hasAmmo(slot)) {
            return false;
        }
        if (this.maxAmmo(slot) <= 0) {
            return false;
        }
        return !this.canSwitchAwayFromEmptyWeapon(slot);
    }

    protected boolean canSwitchAwayFromEmptyWeapon(WeaponSlot slot) {
        return true;
    }

    @Override
    public boolean canBeHired() {
        return false;
    }

    @Override
    public boolean isLevelingEnabled() {
        return false;
    }

    @Override
    public AggroMode getAggroMode() {
        // Wave robots are always aggressive: the getter ignores the stored mode and the setter
        // discards the requested one.
        if (this.isWaveRobot()) {
            return AggroMode.AGGRESSIVE;
        }
        return super.getAggroMode();
    }

    @Override
    public void setAggroMode(AggroMode mode) {
        if (this.isWaveRobot()) {
            super.setAggroMode(AggroMode.AGGRESSIVE);
            return;
        }
        super.setAggroMode(mode);
    }

    /**
     * Returning false here makes the getter report off and makes both the setter and
     * toggleSpecialToggle store off.
     */
    protected boolean robotAllowsSpecialToggle() {
        return false;
    }

    @Override
    public boolean isSpecialToggleOn() {
        return this.robotAllowsSpecialToggle() && super.isSpecialToggleOn();
    }

    @Override
    public void setSpecialToggleOn(boolean on) {
        if (this.robotAllowsSpecialToggle()) {
            super.setSpecialToggleOn(on);
        } else {
            super.setSpecialToggleOn(false);
        }
    }

    @Override
    public void toggleSpecialToggle() {
        if (this.robotAllowsSpecialToggle()) {
            super.toggleSpecialToggle();
        } else {
            super.setSpecialToggleOn(false);
        }
    }

    public double robotAmmoMultiplier() {
        return this.isGiantRobot() ? this.giantRobotAmmoMultiplier() : this.normalRobotAmmoMultiplier();
    }

    protected double normalRobotAmmoMultiplier() {
        return 2.0D;
    }

    protected double giantRobotAmmoMultiplier() {
        return 6.0D;
    }

    /**
     * With base 30, a normal robot gets 60 and a giant gets 180. A base of 0 or less yields 0,
     * products at or above Integer.MAX_VALUE are capped, and a multiplier below 1 still leaves at
     * least the base.
     */
    protected int scaleRobotAmmo(int base) {
        if (base <= 0) {
            return 0;
        }
        double value = base * this.robotAmmoMultiplier();
        if (value >= (double) Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(base, Mth.floor(value));
    }

    /**
     * Giants start firing from 1.45× farther, approach and backpedal at 1.25×, and turn their aim
     * at 0.45× speed; other robots use 1.0 for all of these.
     */
    public double robotStartFireDistanceMultiplier(WeaponSlot slot) {
        return this.isGiantRobot() ? 1.45D : 1.0D;
    }

    public double robotApproachDistanceMultiplier(WeaponSlot slot) {
        return this.isGiantRobot() ? 1.25D : 1.0D;
    }

    public double robotBackpedalDistanceMultiplier(WeaponSlot slot) {
        return this.isGiantRobot() ? 1.25D : 1.0D;
    }

    public float robotAimTurnMultiplier() {
        return this.isGiantRobot() ? 0.45F : 1.0F;
    }

    public boolean usesRobotVoice() {
        return true;
    }

    public float robotVoicePitchMultiplier() {
        return this.isGiantRobot() ? 1.0F : 1.0F;
    }

    @Override
    public void playVoiceSound(@Nullable SoundEvent sound, SoundSource source, float volume, float basePitch) {
        // Calls on the client do nothing. On the server, volume comes from voiceSoundVolume and
        // pitch is basePitch times voiceSoundPitch, which here returns robotVoicePitchMultiplier.
        if (sound == null || this.level().isClientSide) {
            return;
        }
        RobotVoiceSoundNetworking.playFromEntity(
                this,
                sound,
                source,
                this.voiceSoundVolume(sound, volume),
                basePitch * this.voiceSoundPitch(sound)
        );
    }

    @Override
    public void playAmbientSound() {
        SoundEvent sound = this.getAmbientSound();
        if (sound == null) {
            return;
        }
        // Ambient and hurt sounds go through playVoiceSound rather than being played directly,
        // using getVoicePitch, which is 1.0.
        this.playVoiceSound(sound, this.getSoundSource(), this.getSoundVolume(), this.getVoicePitch());
    }

    @Override
    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = this.getHurtSound(source);
        if (sound == null) {
            return;
        }
        this.playVoiceSound(sound, this.getSoundSource(), this.getSoundVolume(), this.getVoicePitch());
    }

    @Nullable
    protected SoundEvent robotDeathVoiceSound() {
        return null;
    }

    /**
     * It is final and returns null so subclasses cannot supply a vanilla death sound; the death
     * voice comes from robotDeathVoiceSound in die instead.
     */
    @Nullable
    protected final SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public void die(DamageSource cause) {
        // The death voice is played on the server at pitch 1.0 before super.die runs.
        if (!this.level().isClientSide) {
            SoundEvent sound = this.robotDeathVoiceSound();
            if (sound != null) {
                this.playVoiceSound(sound, this.getSoundSource(), this.getSoundVolume(), 1.0F);
            }
        }
        super.die(cause);
    }

    @Override
    protected float voiceSoundPitch(@Nullable SoundEvent sound) {
        return this.robotVoicePitchMultiplier();
    }

    public float getVoicePitch() {
        return 1.0F;
    }
}
