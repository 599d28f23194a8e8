/*
 * Spawns the Saxton airplane entity high above a summon point and plays the flying sound at that
 * point. The BlockPos overload converts to the block centre and delegates to the Vec3 version.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SaxtonSummonHelper {
    /**
     * Fixed world height for the spawn; only the x and z of the summon point are kept.
     */
    private static final double AIRPLANE_FLIGHT_Y = 210.0;
    private SaxtonSummonHelper() {}

    @Nullable
    public static SaxtonAirplaneEntity spawnSaxtonAirplane(ServerLevel level, Vec3 summonPos) {
        Vec3 spawnPos = new Vec3(summonPos.x, AIRPLANE_FLIGHT_Y, summonPos.z);
        SaxtonAirplaneEntity airplane = ModEntities.SAXTON_AIRPLANE.get().create(level);
        // create can return null, and then nothing is added and no sound plays.
        if (airplane == null) {
            return null;
        }

        airplane.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, -90.0F, 0.0F);
        airplane.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(airplane);
        // The sound is placed at the summon point on the ground, not at the airplane's flight
        // height.
        level.playSound(null, BlockPos.containing(summonPos), ModSounds.PLANE_FLY.get(), SoundSource.NEUTRAL, 0.6F, 1.0F);
        return airplane;
    }

    @Nullable
    public static SaxtonAirplaneEntity spawnSaxtonAirplane(ServerLevel level, BlockPos summonPos) {
        return spawnSaxtonAirplane(level, Vec3.atCenterOf(summonPos));
    }
}
