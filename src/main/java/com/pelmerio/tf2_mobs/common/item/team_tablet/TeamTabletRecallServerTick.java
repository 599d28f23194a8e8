/*
 * Counts down and then carries out each player's tablet dismiss, using the per-player tablet
 * states in TeamTabletMercStorageSavedData. After every server tick, each active state whose end
 * game time has not yet come shows the seconds left in the action bar once a second. A state that
 * has reached its end runs performDismiss and then has its timer fields cleared. performDismiss
 * finds the tablet by id on the owner and reads its selected merc UUIDs from
 * TeamTabletSelectionData. It looks each merc up across all levels, saves every living merc hired
 * by the owner into a MercRecord, removes it from the world, and passes the records to setStored.
 * State fields are changed in place, and the saved data is marked dirty after each change so it is
 * written to disk.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The annotation registers the class for the tf2_mobs mod, so onServerTick receives
 * ServerTickEvent.Post without manual registration.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamTabletRecallServerTick {
    private TeamTabletRecallServerTick() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        TeamTabletMercStorageSavedData data = TeamTabletMercStorageSavedData.get(server);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Time is read from the level the player is in and compared with dismissEndGameTime,
            // which is stored in the same game-time ticks.
            long now = player.serverLevel().getGameTime();
            Map<UUID, TeamTabletMercStorageSavedData.TabletState> map = data.getPlayerTablets(player.getUUID());
            // Players who never used a tablet can have no map at all, so null and empty are both
            // skipped.
            if (map == null || map.isEmpty()) continue;

            for (TeamTabletMercStorageSavedData.TabletState st : map.values()) {
                if (!TeamTabletMercStorageSavedData.isDismissActive(st)) {
                    continue;
                }
                if (now < st.dismissEndGameTime) {
                    // обратный отсчёт в actionbar 1 раз в секунду
                    if (now % 20L == 0L && st.dismissLastActionbarTick != now) {
                        st.dismissLastActionbarTick = now;
                        int secondsLeft = TeamTabletMercStorageSavedData.dismissSecondsLeft(st, now);
                        player.displayClientMessage(
                                Component.translatable("gui.tf2_mobs.tablet.dismiss_countdown", secondsLeft),
                                true);
                        // dismissLastActionbarTick is part of the persisted state, so changing it
                        // marks the data dirty.
                        data.setDirty();
                    }
                } else {
                    // Reached once now is equal to or past the end time. The fields below are
                    // reset to -1 whether or not performDismiss stored anything, so a dismiss that
                    // fails with a message does not run again.
                    performDismiss(server, player, st);
                    st.dismissEndGameTime = -1L;
                    st.dismissLastActionbarTick = -1L;
                    data.setDirty();
                }
            }
        }
    }

    /**
     * Each failure path tells the owner why through an action-bar message and stores nothing.
     * These are: tablet not found, empty selection, or no selected merc that could be saved.
     */
    private static void performDismiss(MinecraftServer server, ServerPlayer owner, TeamTabletMercStorageSavedData.TabletState st) {
        ItemStack stack = findTabletById(owner, st.tabletId);
        if (stack.isEmpty()) {
            owner.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_fail_no_tablet"), true);
            return;
        }

        Set<UUID> selected = TeamTabletSelectionData.getSelectedUuids(stack);
        if (selected.isEmpty()) {
            owner.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_fail_none"), true);
            return;
        }

        List<TeamTabletMercStorageSavedData.MercRecord> records = new ArrayList<>();
        for (UUID id : selected) {
            MercEntity m = findMercByUuidAcrossWorlds(server, id);
            // Selected UUIDs that are unloaded, dead or hired by someone else are skipped silently
            // and do not count toward the result.
            if (m == null || !m.isAlive() || !m.isHiredBy(owner)) continue;
            CompoundTag tag = new CompoundTag();
            // The entity is saved before discard so the stored tag holds its full state; a riding
            // merc is dismounted first, since a passenger does not save.
            m.stopRiding();
            // If the save reports failure, the merc stays in the world and no record is made for
            // it.
            if (!m.save(tag)) continue;
            records.add(new TeamTabletMercStorageSavedData.MercRecord(tag));
            // The entity is discarded only after its record was added, so every merc removed here
            // has a stored tag.
            m.discard();
        }

        if (records.isEmpty()) {
            owner.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_fail_not_found"), true);
            return;
        }

        TeamTabletMercStorageSavedData sdata = TeamTabletMercStorageSavedData.get(server);
        // Records go to the tablet state passed in, so the stored mercs are tied to that tablet's
        // id.
        sdata.setStored(st, records);
        owner.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_done", records.size()), true);
    }

    /**
     * The search order is main hand, then offhand, then every inventory slot, and the first
     * matching stack wins. ItemStack.EMPTY means the owner is not carrying that tablet.
     */
    private static ItemStack findTabletById(ServerPlayer player, UUID tabletId) {
        ItemStack main = player.getMainHandItem();
        if (isTabletWithId(main, tabletId)) return main;
        ItemStack off = player.getOffhandItem();
        if (isTabletWithId(off, tabletId)) return off;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (isTabletWithId(s, tabletId)) return s;
        }
        return ItemStack.EMPTY;
    }

    private static boolean isTabletWithId(ItemStack stack, UUID tabletId) {
        // The item type is checked first, so a tablet id is only read from tablet stacks.
        return stack.getItem() instanceof TeamTabletItem && TeamTabletItem.getOrCreateTabletId(stack).equals(tabletId);
    }

    @Nullable
    private static MercEntity findMercByUuidAcrossWorlds(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e instanceof MercEntity m) return m;
        }
        return null;
    }
}
