/*
 * Declares two chunk-loading ticket controllers, one for teleporters and one for team banners,
 * each keyed by a "tf2_mobs" resource id. register adds both to the controller registration event,
 * which must happen before either is used to load chunks.
 */
package com.pelmerio.tf2_mobs.common.registry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

public final class ModChunkTickets {
    private ModChunkTickets() {}

    public static final TicketController TELEPORTER =
            new TicketController(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "teleporter"));

    public static final TicketController TEAM_BANNER =
            new TicketController(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "team_banner"));

    /**
     * Must be subscribed to RegisterTicketControllersEvent elsewhere. A controller that is never
     * registered here cannot be used to load chunks.
     */
    public static void register(RegisterTicketControllersEvent event) {
        event.register(TELEPORTER);
        event.register(TEAM_BANNER);
    }
}
