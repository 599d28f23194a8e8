/*
 * When a living entity joins a server level without a team of its own, gives it the team of its
 * linked owner and records that inheritance in the entity's persistent data.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class Tf2TeamInheritOnSpawnEvents {
    private Tf2TeamInheritOnSpawnEvents() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Runs only on the server; clients get team values through sync packets.
        if (event.getLevel().isClientSide) return;

        if (!(event.getEntity() instanceof LivingEntity child)) return;

        // If the entity already has a team of its own, don't overwrite it
        if (Tf2Teams.getDirectTeamNoFallback(child) != Tf2Team.NONE) return;

        // Try resolve owner
        Entity owner = Tf2Teams.tryResolveLinkedOwner(child);
        if (owner instanceof LivingEntity livingOwner) {
            Tf2Team ownerTeam = Tf2Teams.getTeam(livingOwner);
            // An owner with no team leaves the child with no team.
            if (ownerTeam == Tf2Team.NONE) return;
            Tf2Teams.setTeam(child, ownerTeam);

            // Marks the child as inheriting its team and stores the owner's UUID alongside that
            // flag.
            child.getPersistentData().putBoolean("Tf2TeamInherited", true);
            child.getPersistentData().putUUID("Tf2TeamInheritedFrom", livingOwner.getUUID());
        }
    }
}
