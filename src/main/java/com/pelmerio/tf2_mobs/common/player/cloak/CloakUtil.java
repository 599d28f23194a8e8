/*
 * Shared cloak helpers read the player's attachment and answer visibility questions. They also
 * find the watch in the hotbar or offhand, toggle the cloak, send sync packets and mirror the
 * remaining charge onto each watch's durability bar. tryToggle syncs and refreshes the bars itself
 * after a change.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import com.pelmerio.tf2_mobs.common.item.InvisibilityWatchItem;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloakUtil {

    private CloakUtil() {}

    public static PlayerCloakData get(Player player) {
        return player.getData(CloakAttachment.PLAYER_CLOAK.get());
    }

    public static boolean isCloaked(Player player) {
        return get(player).isCloaked();
    }

    public static boolean isSemiInvisible(Player player) {
        return get(player).isSemiInvisible(player);
    }

    public static boolean isFullyInvisible(Player player) {
        return get(player).isFullyInvisible(player);
    }

    /**
     * Any other living entity whose box overlaps the player's counts, including other players, and
     * this drops the cloak from full to semi invisibility.
     */
    public static boolean isTouchingLivingEntity(Player player) {
        return !player.level().getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox(),
                entity -> entity != player && entity.isAlive()
        ).isEmpty();
    }

    /**
     * Only the selectable hotbar slots and the offhand are checked, so moving the watch into main
     * storage ends an active cloak on the next server tick.
     */
    public static boolean hasWatchInHotbar(Player player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof InvisibilityWatchItem) {
                return true;
            }
        }
        return player.getOffhandItem().getItem() instanceof InvisibilityWatchItem;
    }

    public static boolean isHoldingWatch(Player player) {
        return player.getMainHandItem().getItem() instanceof InvisibilityWatchItem
                || player.getOffhandItem().getItem() instanceof InvisibilityWatchItem;
    }

    /**
     * Stopping needs no watch or charge, so an active cloak can always be turned off at a cost of
     * EXIT_PENALTY_TICKS. Starting needs a watch held in either hand and at least
     * MIN_ACTIVATION_CHARGE_TICKS of charge. The method returns true only when the state changed.
     */
    public static boolean tryToggle(Player player) {
        PlayerCloakData data = get(player);
        if (data.isActive()) {
            data.stopCloak(true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.INVIS_WATCH_OFF.get(), SoundSource.PLAYERS, 0.3f, 1.0f);
            sync(player);
            updateWatchBars(player);
            return true;
        }
        if (!hasWatchInHotbar(player)) {
            return false;
        }
        if (!isHoldingWatch(player)) {
            return false;
        }
        if (data.getChargeTicks() < PlayerCloakData.MIN_ACTIVATION_CHARGE_TICKS) {
            return false;
        }
        data.startCloak();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.INVIS_WATCH_ON.get(), SoundSource.PLAYERS, 0.3f, 1.0f);
        sync(player);
        updateWatchBars(player);
        return true;
    }

    /**
     * On the client this does nothing. On the server the packet reaches the player and everyone
     * tracking them.
     */
    public static void sync(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        PlayerCloakData data = get(serverPlayer);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(serverPlayer, new CloakSyncS2CPacket(
                serverPlayer.getId(),
                data.isActive(),
                data.getChargeTicks(),
                data.getTransitionTicks()
        ));
    }

    /**
     * Converts charge into damage out of 100. For example, 150 of 200 charge gives filled 0.75,
     * remaining 75 and damage 25, while 1 charge floors to remaining 0, so damage clamps to 99.
     */
    public static void updateWatchBars(Player player) {
        PlayerCloakData data = get(player);
        int maxDamage = 100;
        int damage;

        // Damage stays below maxDamage so the watch shows an empty bar without breaking
        if (data.getChargeTicks() <= 0) {
            damage = maxDamage - 1;
        } else {
            float filled = data.getChargeTicks() / (float) PlayerCloakData.MAX_CHARGE_TICKS;
            int remaining = Mth.clamp(Mth.floor(filled * maxDamage), 0, maxDamage);
            damage = Mth.clamp(maxDamage - remaining, 0, maxDamage - 1);
        }

        // Every watch the player carries gets the same value, so all of them show the one shared
        // charge.
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof InvisibilityWatchItem) {
                stack.setDamageValue(damage);
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.getItem() instanceof InvisibilityWatchItem) {
                stack.setDamageValue(damage);
            }
        }
    }

    /**
     * Burning players stay targetable even when fully invisible.
     */
    public static boolean shouldMobIgnore(Mob mob, Player player) {
        if (mob instanceof Warden) {
            return false;
        }
        if (!isFullyInvisible(player)) {
            return false;
        }
        return !player.isOnFire();
    }
}
