/*
 * Runs on the server for a dancing merc and fires the Kazotsky party criterion for every player
 * within 10 of it. It fires only if the dancing mercs within that radius include at least one RED
 * and one BLU. The source merc counts toward this, since it lies in its own box at distance 0.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class KazotskyPartyAdvancementHelper {
    private KazotskyPartyAdvancementHelper() {
    }

    public static final double RADIUS = 10.0;
    /**
     * Squared radius, so distances are compared with distanceToSqr without a square root; 10 gives
     * 100.
     */
    public static final double R2 = RADIUS * RADIUS;

    /**
     * Triggers for nearby players ONLY if a dancing RED merc and a dancing BLU merc
     * are in range of the dancing source merc.
     */
    public static void checkAround(MercEntity source) {
        if (!(source.level() instanceof ServerLevel level)) return;
        if (!source.isKazotskyDancing()) return;

        // The box is only a coarse pre-filter that reaches further at its corners. The predicates
        // below trim it to a true radius measured from the source.
        AABB box = source.getBoundingBox().inflate(RADIUS);

        // gather nearby dancing mercs
        List<MercEntity> near = level.getEntitiesOfClass(
                MercEntity.class,
                box,
                e -> e.isAlive()
                        && e.isKazotskyDancing()
                        && e.distanceToSqr(source) <= R2
        );

        boolean hasRed = false;
        boolean hasBlu = false;

        for (MercEntity mercEntity : near) {
            Tf2Team team = Tf2Teams.getTeam(mercEntity);
            if (team == Tf2Team.RED) hasRed = true;
            else if (team == Tf2Team.BLU) hasBlu = true;
            if (hasRed && hasBlu) break;
        }

        // Mercs on any other team, or on none, are ignored; both flags must be set.
        if (!(hasRed && hasBlu)) return;

        // grant to players in range
        List<ServerPlayer> players = level.getEntitiesOfClass(
                ServerPlayer.class,
                box,
                p -> p.distanceToSqr(source) <= R2
        );

        for (ServerPlayer player : players) {
            ModCriteriaTriggers.KAZOTSKY_PARTY.get().trigger(player);
        }
    }
}
