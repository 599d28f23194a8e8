/*
 * Covers the refusal paths of tablet orders and the dismiss, summon and cooldown cycle. Packets go
 * through PacketDistributor.sendToServer as if from the client, and their effects are read from
 * the mercs and the player's menus. Setup comes from TeamTabletTest's hiredInFront and
 * openTabletMenu, so the player is RED with a hired soldier 4 blocks south.
 */
package com.pelmerio.tf2_mobs.tablet;

import static com.pelmerio.tf2_mobs.menu.MercPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletAggroC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletMoveToBlockC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletOpenMercMenuC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class TabletRulesTest {
    @Test
    void ordersReachOnlyOwnHiredMercsWithValidTargetsAndNearBlocks() {
        TestHost h = new TestHost();
        MercEntity mine = TeamTabletTest.hiredInFront(h);
        mine.interact(h.player, InteractionHand.MAIN_HAND);
        // A RED heavy 8 blocks south that the player never hired.
        MercEntity stranger = spawn(h, ModEntities.RED_HEAVY.get(), 0, 8);
        stranger.interact(h.player, InteractionHand.MAIN_HAND);
        // Right-clicking an unhired merc must not add it to the tablet's selection.
        assertFalse(TeamTabletSelectionData.contains(h.player.getMainHandItem(), stranger.getUUID()));
        PacketDistributor.sendToServer(new TabletAggroC2SPacket(stranger.getId()));
        assertNull(mine.getTarget(), "allies are no target");
        PacketDistributor.sendToServer(new TabletOpenMercMenuC2SPacket(stranger.getId()));
        assertNull(h.player.containerMenu, "only hired mercs open remotely");
        // A block 40 blocks east, beyond the range the tablet accepts for move orders.
        PacketDistributor.sendToServer(new TabletMoveToBlockC2SPacket(h.player.blockPosition().below().offset(40, 0, 0)));
        h.ticks(20);
        // After 20 ticks the soldier, which started at x 0, has not headed toward the far block.
        assertTrue(mine.getX() < 8, "too far a block is refused");
        mine.setOrderMode(MercEntity.OrderMode.HOLD);
        PacketDistributor.sendToServer(new TabletMoveToBlockC2SPacket(h.player.blockPosition().below().offset(12, 0, 4)));
        h.ticks(60);
        // HOLD keeps the merc within 3 blocks (squared distance under 9) of its anchor despite a
        // valid move order.
        assertTrue(mine.distanceToSqr(mine.getOrderAnchorPos().getCenter()) < 9, "HOLD ignores move orders"); // a stroll stays near the post
    }

    @Test
    void dismissNeedsASelectionCanBeCancelledAndSummonStartsACooldown() {
        TestHost h = new TestHost();
        MercEntity merc = TeamTabletTest.hiredInFront(h);
        TeamTabletMainMenu menu = TeamTabletTest.openTabletMenu(h.player);
        // With no merc selected, the dismiss button is refused.
        assertFalse(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON), "nothing selected");
        h.player.closeContainer();
        merc.interact(h.player, InteractionHand.MAIN_HAND);
        menu = TeamTabletTest.openTabletMenu(h.player);
        // Only the australium tablet can call everyone.
        assertFalse(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_CALL_EVERYONE), "plain tablets cannot call");
        // Starts the dismiss countdown for the selected merc.
        menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON);
        // 100 ticks is inside the countdown that completes by tick 202 in the dismiss test, so the
        // next click cancels it.
        h.ticks(100);
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        assertEquals(Component.translatable("gui.tf2_mobs.tablet.dismiss_canceled"), h.player.getActionBarMessages().getLast());
        h.ticks(200);
        // The cancelled dismiss leaves the merc in the world well after the countdown would have
        // ended.
        assertTrue(merc.isAlive());

        menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON);
        h.ticks(200);
        // Once the countdown window has passed, the click succeeds and starts a 60-second
        // cooldown.
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        // Two ticks let the cooldown reach the client-side menu.
        h.ticks(2);
        assertEquals(60, ((TeamTabletMainMenu) h.player.clientMenu).getCooldownSecondsLeftClient());
        assertFalse(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON), "cooldown");
        // 1200 ticks is 60 seconds at 20 ticks per second, exactly the cooldown.
        h.ticks(1200);
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON), "dismiss again after the cooldown");
    }
}
