/*
 * Tests the client side of the team tablet against a ClientLevel built over the test server's
 * level. A RED soldier is hired and selected with the tablet on the server side, the local player
 * is then set to match, and one client tick lets the hover tracker pick the merc. After that, the
 * glow mixin handler is called by reflection, the tooltip is read with shift held, and the main
 * screen is built from a fresh menu. The finally block clears shift and the Minecraft singleton's
 * player and level so later tests do not inherit them.
 */
package com.pelmerio.tf2_mobs.tablet;

import static com.pelmerio.tf2_mobs.menu.MercPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.client.TeamTabletHoverOutlineClient;
import com.pelmerio.tf2_mobs.client.screen.TeamTabletMainScreen;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.mixin.client.Minecraft_ShouldEntityAppearGlowingMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class TabletClientTest {
    // Job 39 (client): the looked-at selected merc is outlined green and glows; the tooltip lists the controls with shift held;
    // the tablet's screen shows only the buttons that this tablet has.
    @Test
    void hoverOutlinesTheLookedAtMercAndTheTooltipExplainsTheTablet() throws Exception {
        TestHost h = new TestHost();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(h.level);
        // The local player gets the server player's UUID so that both sides see the same identity.
        LocalPlayer me = mc.player = new LocalPlayer(mc.level, new GameProfile(h.player.getUUID(), "Player"));
        try {
            Tf2Teams.setTeam(h.player, Tf2Team.RED);
            MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 0, 4);
            hire(h.player, merc);
            h.player.closeContainer();
            h.player.getInventory().setItem(0, new ItemStack(ModItems.TEAM_TABLET.get()));
            // Using the held tablet on the merc selects it, and that selection is stored before
            // the item is copied below.
            merc.interact(h.player, InteractionHand.MAIN_HAND);
            // What the server syncs to the client's own player: position, team, the held tablet.
            me.moveTo(h.player.getX(), h.player.getY(), h.player.getZ(), 0, 0);
            Tf2Teams.setTeamLocal(me, Tf2Team.RED);
            me.getInventory().setItem(0, h.player.getMainHandItem().copy());
            // One client tick runs the hover tracker against the local player's position and held
            // tablet.
            mc.tick();
            assertEquals(merc.getId(), TeamTabletHoverOutlineClient.getHoveredEntityId());
            // Opaque green in ARGB marks the hovered merc as selected.
            assertEquals(0xFF00FF00, TeamTabletHoverOutlineClient.getHoveredArgb());
            Method glow = Minecraft_ShouldEntityAppearGlowingMixin.class.getDeclaredMethod("tf2mobs$tabletHoverMakesEntityGlow", Entity.class, CallbackInfoReturnable.class);
            glow.setAccessible(true);
            // The second argument makes the callback cancellable, which setting a return value
            // needs. The return value starts unset, so the assertion passes only if the handler
            // sets it to true.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldEntityAppearGlowing", true);
            // An anonymous subclass supplies an instance for the reflective call.
            glow.invoke(new Minecraft_ShouldEntityAppearGlowingMixin() {}, merc, cir);
            assertTrue(cir.getReturnValue());
            // The control line checked below appears only in the tooltip shown with shift held.
            Screen.setShiftDown(true);
            assertTrue(me.getMainHandItem().getTooltipLines(Item.TooltipContext.EMPTY, me, TooltipFlag.NORMAL)
                    .contains(Component.translatable("tooltip.tf2_mobs.team_tablet.line5")));
            // The tablet's screen while the recall cooldown runs: a plain tablet shows no call-everyone button.
            TeamTabletMainMenu menu = new TeamTabletMainMenu(0, me.getInventory(), UUID.randomUUID());
            // The value is written straight into the menu's data, as a sync would, before init
            // reads it.
            menu.setData(2, 5);
            TeamTabletMainScreen screen = new TeamTabletMainScreen(menu, me.getInventory(), Component.empty());
            // init at 400x300 builds the widgets. The check then requires that no visible widget
            // has an empty label.
            screen.init(mc, 400, 300);
            assertTrue(screen.children().stream().noneMatch(w -> w.visible && w.getMessage().getString().isEmpty()));
        } finally {
            Screen.setShiftDown(false);
            mc.player = null;
            mc.level = null;
        }
    }
}
