/*
 * Lets a player ask a nearby allied healer to force an UberCharge on them. The packet carries no
 * data: encode writes nothing and decode reads nothing, so adding a field means changing both in
 * the same order. handle queues the work and marks the packet handled right away. The queued work
 * keeps only healers that report healing the sender, picks the closest, and prefers one that can
 * activate uber.
 */
package com.pelmerio.tf2_mobs.common.net;

import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client (player) asks the server to make their nearby healer activate UberCharge.
 */
public class C2SRequestMedicUberPacket {

    public static void encode(C2SRequestMedicUberPacket msg, FriendlyByteBuf buf) {
        // No payload currently.
    }

    public static C2SRequestMedicUberPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestMedicUberPacket();
    }

    public static void handle(C2SRequestMedicUberPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer sp = ctx.getSender();
        if (sp == null) return;

        // Runs later through the work queue, after ctx.setPacketHandled(true) below has already
        // run.
        ctx.enqueueWork(() -> {
            ServerLevel level = sp.m_284548_();
            // Only healers inside this box, built from the sender's bounding box with 48.0, are
            // considered.
            AABB box = sp.m_20191_().m_82400_(48.0D);

            // Find any nearby healer who is genuinely your current medic and has no forced uber pending.
            List<AbstractMedicEntity> eligibleHealers = level.m_6443_(
                    AbstractMedicEntity.class,
                    box,
                    m -> m != null
                            && m.m_6084_()
                            && Tf2Teams.areAllies(m, sp)
                            && m.isHealingActiveClient()
                            && m.getHealTargetIdClient() == sp.m_19879_()
                            && !m.hasForcedUberPending());

            if (eligibleHealers.isEmpty()) return;

            // Pick the closest healer, preferring one that can activate uber.
            AbstractMedicEntity bestReady = null;
            // Both best distances start at Double.MAX_VALUE, so the first healer with a finite
            // distance always wins, and strict < keeps the earlier healer on ties.
            double bestReadyDist = Double.MAX_VALUE;
            AbstractMedicEntity bestAny = null;
            double bestAnyDist = Double.MAX_VALUE;

            for (AbstractMedicEntity m : eligibleHealers) {
                double d = m.m_20280_(sp);

                if (d < bestAnyDist) {
                    bestAnyDist = d;
                    bestAny = m;
                }

                if (m.canActivateUber() && d < bestReadyDist) {
                    bestReadyDist = d;
                    bestReady = m;
                }
            }

            // Example: healer A at distance 4 cannot activate uber and healer B at 9 can. B gets
            // scheduleForcedUber with the sender's id and 10. If neither could activate, A, the
            // nearest, gets onForcedUberCancelled instead.
            if (bestReady != null) {
                bestReady.scheduleForcedUber(sp.m_19879_(), 10);
            } else if (bestAny != null) {
                bestAny.onForcedUberCancelled();
            }
        });

        ctx.setPacketHandled(true);
    }
}
