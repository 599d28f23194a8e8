package com.pelmerio.tf2_mobs.common.voice_commands;

import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Server side of the player's voice commands to allied mercs. MEDIC calls nearby allied medics to
 * the player, UBER asks the player's current medic to pop its UberCharge, HELP calls nearby allied
 * mercs over; GO has no effect.
 */
public final class MercVoiceCommandServerHandler {
    /**
     * Reach of MEDIC and UBER, in blocks.
     */
    private static final double MEDIC_RADIUS = 48.0D;

    /**
     * How long a MEDIC call stays valid for a medic that cannot switch to the player at once.
     */
    private static final int FORCED_PATIENT_TICKS = 20 * 5;

    /**
     * Delay before a requested uber is armed.
     */
    private static final int FORCED_UBER_DELAY_TICKS = 10;

    /**
     * HELP reaches as far as a merc's own "incoming" rally, for the same approach time.
     */
    private static final double HELP_RADIUS = 32.0D;
    /**
     * 3 seconds plus 10 ticks, 70 ticks in all.
     */
    private static final int HELP_RALLY_TICKS = 20 * 3 + 10;

    /**
     * Static handler; never instantiated.
     */
    private MercVoiceCommandServerHandler() {
    }

    public static void handle(ServerPlayer player, MercVoiceCommand command) {
        // A dead player's call reaches nobody.
        if (!player.isAlive()) return;
        switch (command) {
            case MEDIC -> callMedics(player);
            case UBER -> requestUber(player);
            case HELP -> callForHelp(player);
            case GO -> {
                // Nothing in the merc code answers this call.
            }
        }
    }

    private static void callMedics(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // inflate grows every side by 48, so the search is a box about 96 blocks wide around the
        // player, not a sphere.
        AABB box = player.getBoundingBox().inflate(MEDIC_RADIUS);
        List<AbstractMedicEntity> medics = level.getEntitiesOfClass(
                AbstractMedicEntity.class,
                box,
                m -> m.isAlive() && Tf2Teams.areAllies(m, player));
        for (AbstractMedicEntity medic : medics) {
            // Every allied medic in reach gets the call, not only the nearest. The call is keyed
            // by the player's entity id and lasts 100 ticks.
            medic.scheduleForcedPatient(player.getId(), FORCED_PATIENT_TICKS);
        }
    }

    private static void requestUber(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox().inflate(MEDIC_RADIUS);

        // Find any nearby healer who is genuinely your current medic and has no forced uber pending.
        List<AbstractMedicEntity> eligibleHealers = level.getEntitiesOfClass(
                AbstractMedicEntity.class,
                box,
                m -> m.isAlive()
                        && Tf2Teams.areAllies(m, player)
                        && m.isHealingActiveClient()
                        && m.getHealTargetIdClient() == player.getId()
                        && !m.hasForcedUberPending());

        // With no eligible healer the request is silently ignored.
        if (eligibleHealers.isEmpty()) return;

        // Pick the closest healer, preferring one that can activate uber.
        AbstractMedicEntity bestReady = null;
        // Distances are squared, so MAX_VALUE means "none seen yet" and the first healer always
        // wins.
        double bestReadyDist = Double.MAX_VALUE;
        AbstractMedicEntity bestAny = null;
        double bestAnyDist = Double.MAX_VALUE;

        for (AbstractMedicEntity m : eligibleHealers) {
            // Squared distance avoids a square root; it is only compared.
            double d = m.distanceToSqr(player);

            if (d < bestAnyDist) {
                bestAnyDist = d;
                bestAny = m;
            }

            // A ready healer is preferred even when a non-ready one stands closer.
            if (m.canActivateUber() && d < bestReadyDist) {
                bestReadyDist = d;
                bestReady = m;
            }
        }

        // If no eligible healer can activate uber, the closest one is told to cancel instead, so
        // the request always reaches some healer.
        if (bestReady != null) {
            // The uber is bound to the player's id and armed after 10 ticks.
            bestReady.scheduleForcedUber(player.getId(), FORCED_UBER_DELAY_TICKS);
        } else {
            // bestAny is non-null here: the list is not empty and any finite distance beats
            // MAX_VALUE.
            bestAny.onForcedUberCancelled();
        }
    }

    /**
     * Allied mercs nearby head for the player (RallyApproachGoal); one already fighting a valid
     * target drops the approach at once.
     */
    private static void callForHelp(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // A box about 64 blocks wide around the player.
        AABB box = player.getBoundingBox().inflate(HELP_RADIUS);
        List<MercEntity> allies = level.getEntitiesOfClass(
                MercEntity.class,
                box,
                m -> m.isAlive() && Tf2Teams.areAllies(m, player));
        for (MercEntity ally : allies) {
            // Every allied merc in the box gets the 70-tick approach, medics included.
            ally.beginRallyApproach(player, HELP_RALLY_TICKS);
        }
    }
}
