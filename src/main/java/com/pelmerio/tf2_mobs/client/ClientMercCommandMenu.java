package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.voice_commands.C2SMercVoiceCommandPacket;
import com.pelmerio.tf2_mobs.common.voice_commands.MercVoiceCommand;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mercenary Command Menu (client).
 *
 * Open the menu, then select a voice command; the menu closes on its own after a timeout.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientMercCommandMenu {
    /**
     * Ticks at 20 per second, so 120 ticks is six seconds.
     */
    private static final int MENU_TICKS = 120; // 6 sec

    private static boolean open;
    private static int ticksLeft;

    private ClientMercCommandMenu() {}

    public static boolean isOpen() {
        return open;
    }

    public static void toggle() {
        if (open) {
            close();
        } else {
            open();
        }
    }

    /**
     * Does nothing without a local player, so the menu cannot open on the title screen or while
     * loading.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Never open the voice menu over another screen.
        if (mc.screen != null) return;

        open = true;
        ticksLeft = MENU_TICKS;
    }

    public static void close() {
        open = false;
        ticksLeft = 0;
    }

    /**
     * Called once per client tick; the player and screen checks run before the countdown so a
     * death or opened GUI closes the menu at once.
     */
    public static void tick() {
		Minecraft mc = Minecraft.getInstance();
        if (!open) return;
        if (mc.player == null || !mc.player.isAlive()) {
            close();
            return;
        }

        // If a real GUI/screen appears (e.g. inventory), immediately close the voice menu.
        if (mc.screen != null) {
            close();
            return;
        }

        ticksLeft--;
        if (ticksLeft <= 0) {
            close();
        }
    }

    /**
     * Null is ignored without closing the menu; otherwise the menu closes before the packet is
     * sent.
     */
    public static void select(MercVoiceCommand command) {
        if (command == null) return;
        close();
        PacketDistributor.sendToServer(new C2SMercVoiceCommandPacket(command));
    }
}
