/*
 * Server-side event hooks drive the cloak. On each player tick they advance PlayerCloakData,
 * refresh watch durability bars and send a sync packet when tracked fields changed. Login, respawn
 * and dimension change resend both the state and the bars. When one player starts tracking
 * another, the tracked player's state goes to that watcher only. Mobs other than Wardens drop
 * targets on fully invisible players both when a target is about to be set and on each mob tick.
 * While cloaked, attacks, block breaking and item use are blocked, except for the watch.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import com.pelmerio.tf2_mobs.common.item.InvisibilityWatchItem;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tf2_mobs")
public final class CloakEvents {

    private CloakEvents() {}

    /**
     * Charge carries over to the new player entity, but the copy is forced out of cloak with no
     * fade and a restarted recharge step count, so a cloned player is never mid-cloak.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        PlayerCloakData oldData = CloakUtil.get(event.getOriginal());
        PlayerCloakData newData = CloakUtil.get(event.getEntity());
        newData.copyFrom(oldData);
        newData.setActive(false);
        newData.setTransitionTicks(0);
        newData.setRechargeStepTicks(0);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CloakUtil.updateWatchBars(player);
        CloakUtil.sync(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        CloakUtil.updateWatchBars(player);
        CloakUtil.sync(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Player player = event.getEntity();
        CloakUtil.updateWatchBars(player);
        CloakUtil.sync(player);
    }

    /**
     * Only players as targets are handled, and the packet goes just to the new watcher so their
     * client learns the target's current cloak state.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!(event.getTarget() instanceof Player target)) {
            return;
        }
        PlayerCloakData data = CloakUtil.get(target);
        PacketDistributor.sendToPlayer(serverPlayer, new CloakSyncS2CPacket(
                target.getId(),
                data.isActive(),
                data.getChargeTicks(),
                data.getTransitionTicks()
        ));
    }

    /**
     * The active flag is read before and after tickServer so the off sound plays when the cloak
     * ends on its own, from empty charge or a watch leaving the hotbar. A manual stop in tryToggle
     * already clears the flag before this tick, so it is not heard twice.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }

        PlayerCloakData data = CloakUtil.get(player);
        boolean wasActive = data.isActive();
        boolean changed = data.tickServer(player);
        boolean isActive = data.isActive();

        if (wasActive && !isActive) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.INVIS_WATCH_OFF.get(), SoundSource.PLAYERS, 0.3f, 1.0f);
        }

        // Bars are rewritten every tick, not only on change, so a watch that was just picked up
        // shows the current charge.
        CloakUtil.updateWatchBars(player);

        if (changed) {
            CloakUtil.sync(player);
        }
    }

    /**
     * Nulling the pending target keeps a non-Warden mob from locking onto a fully invisible player
     * who is not on fire.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob instanceof Warden) {
            return;
        }
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (!(newTarget instanceof Player player)) {
            return;
        }
        if (!CloakUtil.shouldMobIgnore(mob, player)) {
            return;
        }
        event.setNewAboutToBeSetTarget(null);
    }

    /**
     * This catches mobs that already held the player as target when full invisibility began, since
     * the change-target hook only sees new targets. Aggression and navigation are reset too, so
     * the mob stops chasing.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob.level().isClientSide) {
            return;
        }
        if (mob instanceof Warden) {
            return;
        }
        LivingEntity target = mob.getTarget();
        if (!(target instanceof Player player)) {
            return;
        }
        if (!CloakUtil.shouldMobIgnore(mob, player)) {
            return;
        }
        mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    /**
     * Cloaked includes both fades, so attacks stay blocked for TRANSITION_TICKS after uncloaking
     * as well.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (CloakUtil.isCloaked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (CloakUtil.isCloaked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The watch is exempt so it stays usable while cloaked, and any other item's use is cancelled
     * with a FAIL result.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!CloakUtil.isCloaked(player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof InvisibilityWatchItem) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * With an empty hand the block interaction runs unchanged. With a non-watch item only the
     * item's use is denied, not the block's own interaction.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!CloakUtil.isCloaked(player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) {
            return;
        }
        if (stack.getItem() instanceof InvisibilityWatchItem) {
            return;
        }
        event.setUseItem(TriState.FALSE);
    }
}
