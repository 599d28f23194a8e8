/*
 * On the server, at the end of a player's tick and only on game ticks divisible by 50, looks for
 * living mercs doing the Kazotsky dance within 8 blocks of that player. If it finds at least one
 * with faction id 0 and at least one with faction id 1, it fires the KAZOTSKY_PARTY criteria
 * trigger for the player.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class KazotskyPartyAdvancementListener {

    private static final int CHECK_EVERY_TICKS = 50;  // 2.5 seconds
    private static final double RADIUS = 8.0D;
    /**
     * The squared radius (64) lets the filter compare against distanceToSqr without taking a
     * square root.
     */
    private static final double R2 = RADIUS * RADIUS;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        Level level = sp.level();
        // The gate uses world game time rather than a per-player counter, so every player is
        // checked on the same tick.
        if (level.getGameTime() % CHECK_EVERY_TICKS != 0) return;

        if (hasDancingRedAndBluNear(sp, level)) {
            ModCriteriaTriggers.KAZOTSKY_PARTY.get().trigger(sp);
        }
    }

    private static boolean hasDancingRedAndBluNear(ServerPlayer sp, Level level) {
        // The box grows by 8 on every axis, so its corners reach past 8 blocks; the
        // squared-distance filter below trims the hits to a true sphere around the player's
        // position.
        AABB box = sp.getBoundingBox().inflate(RADIUS);

        boolean red = false;
        boolean blu = false;

        List<MercEntity> list = level.getEntitiesOfClass(
                MercEntity.class,
                box,
                m -> m.isAlive() && m.isKazotskyDancing() && m.distanceToSqr(sp) <= R2
        );
        for (MercEntity merc : list) {
            int id = merc.getFactionId();
            if (id == 0) red = true;
            else if (id == 1) blu = true;

            // Stops scanning as soon as both faction ids have been seen.
            if (red && blu) return true;
        }
        return false;
    }
}
