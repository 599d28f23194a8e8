/*
 * Contract for entities whose beams BeamRenderManager draws: whether the beam is active, the
 * recipient entity ids, both endpoints at a partial tick, the maximum length and the team colour.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public interface BeamSourceLike {
    boolean isBeamActiveClient();

    @NotNull
    Set<Integer> getBeamRecipientIdsClient();

    @NotNull
    Vec3 getBeamFromWorldPos(float partialTick);

    @NotNull
    Vec3 getBeamToWorldPos(@NotNull LivingEntity target, float partialTick);

    double getBeamMaxLen();

    @NotNull
    Tf2Team getBeamTeam();
}
