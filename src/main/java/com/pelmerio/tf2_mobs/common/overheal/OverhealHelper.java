/*
 * Server-side helpers that change an entity's overheal and mirror it to clients. capAmount gives
 * the ceiling as max health times the cap fraction. setAndSync and addAndSync write the attached
 * value and then broadcast the value stored afterwards. sync sends an OverhealSyncPacket to the
 * entity and to everyone tracking it, and does nothing outside a ServerLevel.
 */
package com.pelmerio.tf2_mobs.common.overheal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OverhealHelper {

    private OverhealHelper() {}

    public static float capAmount(LivingEntity e, IOverheal cap) {
        return e.getMaxHealth() * cap.capFraction();
    }

    public static void setAndSync(LivingEntity entity, float newValue) {
        IOverheal cap = OverhealCapability.get(entity);
        cap.set(newValue);
        // The value is read back after set, so a negative request, which set floors at 0, is
        // synced as the 0 that was stored.
        float clamped = cap.get();
        sync(entity, clamped);

    }

    public static void addAndSync(LivingEntity entity, float addAmount) {
        if (addAmount <= 0) return;

        IOverheal cap = OverhealCapability.get(entity);
        float max = OverhealHelper.capAmount(entity, cap);
        float current = cap.get();

        // For example, with a cap of 10, current 8 plus 5 gives 10. If current is already above
        // the cap, say 12, adding 1 lowers it to 10.
        float result = Math.min(current + addAmount, max);

        // Only set if amount actually changed
        if (result != current) {
            cap.set(result);
        }

        // ALWAYS reset decay timer when healing is applied
        cap.touchGain(entity.level().getGameTime());

        // Sync final value
        sync(entity, cap.get());
    }


    public static void sync(LivingEntity entity) {
        float amt = OverhealCapability.get(entity).get();
        sync(entity, amt);
    }

    public static void sync(LivingEntity entity, float amount) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity,
                new OverhealSyncPacket(entity.getId(), amount)
        );
    }
}
