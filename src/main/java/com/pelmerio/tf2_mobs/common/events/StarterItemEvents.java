/*
 * On login, this gives a server player one team tablet the first time, if the config option allows
 * it. A flag records the gift. It is stored under the tf2_mobs compound inside PlayerPersisted in
 * the player's persistent data, so later logins and respawns don't repeat it.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class StarterItemEvents {
    private static final String ROOT_TAG = "tf2_mobs";
    private static final String GIVEN_TEAM_TABLET_TAG = "GivenStarterTeamTablet";

    private StarterItemEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // With the option off, no flag is written either, so turning it on later still gives the
        // tablet at the next login.
        if (!ModCommonConfig.COMMON.general.giveTeamTabletOnFirstJoin.get()) {
            return;
        }

        // "PlayerPersisted" survives death and respawn
        CompoundTag persistent = serverPlayer.getPersistentData();
        CompoundTag playerPersisted = persistent.getCompound("PlayerPersisted");
        CompoundTag modPersisted = playerPersisted.getCompound(ROOT_TAG);

        if (modPersisted.getBoolean(GIVEN_TEAM_TABLET_TAG)) {
            return;
        }

        ItemStack tablet = new ItemStack(ModItems.TEAM_TABLET.get());
        // If the inventory can't take the tablet, it is dropped in the world at the player so the
        // one-time gift isn't lost.
        boolean inserted = serverPlayer.getInventory().add(tablet);

        if (!inserted) {
            serverPlayer.drop(tablet, false);
        }

        // Writing the nested tags back is required, because on a first login getCompound returned
        // fresh empty tags that are not yet attached to the player's data.
        modPersisted.putBoolean(GIVEN_TEAM_TABLET_TAG, true);
        playerPersisted.put(ROOT_TAG, modPersisted);
        persistent.put("PlayerPersisted", playerPersisted);
    }
}
