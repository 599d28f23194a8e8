/*
 * Describes the per-entity sapper state: whether the entity is sapped, how hard it is drained and
 * who applied it, plus tick-driven counters and the saved AI flag used to undo the AI override.
 */
package com.pelmerio.tf2_mobs.common.sapper;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface ISapperCap {
    boolean isSapped();

    void setSapped(boolean sapped);

    float getDpsFraction();

    void setDpsFraction(float fraction);

    /** If true, mob AI is disabled while sapped. */
    boolean isDisableAi();

    void setDisableAi(boolean disableAi);

    @Nullable
    UUID getApplier();

    void setApplier(@Nullable UUID uuid);

    /**
     * Paired with getSavedNoAi, which holds the NoAi value to restore.
     */
    boolean isAiOverridden();

    void setAiOverridden(boolean aiOverridden);

    boolean getSavedNoAi();

    void setSavedNoAi(boolean savedNoAi);

    int getSoundCooldown();

    void setSoundCooldown(int soundCooldown);

    int getDamageTickCounter();

    void setDamageTickCounter(int damageTickCounter);

    int getUnsapHits();

    void setUnsapHits(int unsapHits);
}
