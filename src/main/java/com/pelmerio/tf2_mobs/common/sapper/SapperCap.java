/*
 * Holds one entity's sapper state as a NeoForge data attachment and converts it to and from NBT.
 * Only the lasting settings are written, and only while sapped: the sapped flag, drain fraction,
 * AI-disable choice and applier. The AI override flags, sound cooldown, damage counter and unsap
 * hit count live in memory and are reset on load.
 */
package com.pelmerio.tf2_mobs.common.sapper;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

public final class SapperCap implements ISapperCap, INBTSerializable<CompoundTag> {

    private boolean sapped;
    /**
     * Fraction of max health dealt per damage pulse; at 0.12, a 20-health mob loses 2.4 health
     * each pulse.
     */
    private float dpsFraction = 0.12f;
    private boolean disableAi = true;
    @Nullable
    private UUID applier;

    /**
     * Set while the sapper has forced NoAi on; savedNoAi keeps the mob's own NoAi value so it can
     * be put back.
     */
    private boolean aiOverridden;
    private boolean savedNoAi;
    /**
     * Ticks left before the timer sound may play again.
     */
    private int soundCooldown;
    private int damageTickCounter;
    /**
     * Hits taken toward removing the sapper, counted by SapperHelper.progressUnsap.
     */
    private int unsapHits;

    @Override
    public boolean isSapped() {
        return sapped;
    }

    @Override
    public void setSapped(boolean sapped) {
        this.sapped = sapped;
    }

    @Override
    public float getDpsFraction() {
        return dpsFraction;
    }

    @Override
    public void setDpsFraction(float fraction) {
        this.dpsFraction = fraction;
    }

    @Override
    public boolean isDisableAi() {
        return disableAi;
    }

    @Override
    public void setDisableAi(boolean disableAi) {
        this.disableAi = disableAi;
    }

    @Override
    @Nullable
    public UUID getApplier() {
        return applier;
    }

    @Override
    public void setApplier(@Nullable UUID applier) {
        this.applier = applier;
    }

    @Override
    public boolean isAiOverridden() {
        return aiOverridden;
    }

    @Override
    public void setAiOverridden(boolean aiOverridden) {
        this.aiOverridden = aiOverridden;
    }

    @Override
    public boolean getSavedNoAi() {
        return savedNoAi;
    }

    @Override
    public void setSavedNoAi(boolean savedNoAi) {
        this.savedNoAi = savedNoAi;
    }

    @Override
    public int getSoundCooldown() {
        return soundCooldown;
    }

    @Override
    public void setSoundCooldown(int soundCooldown) {
        this.soundCooldown = soundCooldown;
    }

    @Override
    public int getDamageTickCounter() {
        return damageTickCounter;
    }

    @Override
    public void setDamageTickCounter(int damageTickCounter) {
        this.damageTickCounter = damageTickCounter;
    }

    @Override
    public int getUnsapHits() {
        return unsapHits;
    }

    @Override
    public void setUnsapHits(int unsapHits) {
        this.unsapHits = unsapHits;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // An unsapped entity writes an empty tag, so the loader falls back to its defaults.
        if (sapped) {
            tag.putBoolean("Sapped", true);
            tag.putFloat("DpsFraction", dpsFraction);
            tag.putBoolean("DisableAi", disableAi);
            if (applier != null) {
                tag.putUUID("Applier", applier);
            }
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        this.sapped = tag.getBoolean("Sapped");
        if (sapped) {
            // Missing keys fall back to the field defaults, except DisableAi, which reads as false
            // when absent.
            this.dpsFraction = tag.contains("DpsFraction") ? tag.getFloat("DpsFraction") : 0.12f;
            this.disableAi = tag.contains("DisableAi") ? tag.getBoolean("DisableAi") : false;
            this.applier = tag.hasUUID("Applier") ? tag.getUUID("Applier") : null;
        } else {
            // Reset to the same values a fresh instance starts with, so a reused cap carries
            // nothing over.
            this.dpsFraction = 0.12f;
            this.disableAi = true;
            this.applier = null;
        }
        // A sapped mob whose AI the sapper disables was saved with NoAi forced on, so the override
        // counts as active after loading and clearing it turns the AI back on. Other transient
        // runtime state is never persisted.
        this.aiOverridden = this.sapped && this.disableAi;
        this.savedNoAi = false;
        this.soundCooldown = 0;
        this.damageTickCounter = 0;
        this.unsapHits = 0;
    }
}
