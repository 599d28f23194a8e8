/*
 * When a merc dies on the server, this removes its UUID from every team tablet found in the
 * inventories of online players. This keeps tablets from holding a selection for a merc that no
 * longer exists. A player's inventory is marked changed only if one of their tablets was edited.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamTabletSelectionCleanupEvents {
    private TeamTabletSelectionCleanupEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Object entity = event.getEntity();

        if (!(entity instanceof MercEntity merc)) {
            return;
        }

        if (merc.level().isClientSide) {
            return;
        }

        MinecraftServer server = merc.getServer();
        if (server == null) {
            return;
        }

        // The UUID is what the tablet selection data stores for each selected merc.
        UUID removedUuid = merc.getUUID();

        // Drop the dead merc from every online player's tablet selection
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean changed = false;

            // Scans every slot the inventory reports, which includes main, armor and offhand
            // slots.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.getItem() instanceof TeamTabletItem) {
                    // The contains check leaves stacks that never selected this merc untouched and
                    // unflagged.
                    if (TeamTabletSelectionData.contains(stack, removedUuid)) {
                        TeamTabletSelectionData.remove(stack, removedUuid);
                        changed = true;
                    }
                }
            }

            if (changed) {
                player.getInventory().setChanged();
            }
        }
    }
}
