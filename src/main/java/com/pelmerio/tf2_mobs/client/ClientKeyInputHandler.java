/*
 * After every client tick, advances the voice menu's timeout and then drains the voice key
 * mappings. The menu key toggles the menu, and each command key picks its command directly.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.registry.ModKeyMappings;
import com.pelmerio.tf2_mobs.common.voice_commands.MercVoiceCommand;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * No bus is given, so this subscribes on the game event bus, where the per-tick events fire.
 */
@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class ClientKeyInputHandler {
    private ClientKeyInputHandler() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Ticking before reading keys means a menu opened by a key press this tick keeps its full
        // timeout, instead of losing one tick at once.
        ClientMercCommandMenu.tick();

        // A mapping can be null if it was never registered, so each key is guarded before use.
        if (ModKeyMappings.VOICE_MENU != null) {
            // The loop drains every click queued this tick. Two presses of the menu key within one
            // tick open and then close it again.
            while (ModKeyMappings.VOICE_MENU.consumeClick()) {
                ClientMercCommandMenu.toggle();
            }
        }

        if (ModKeyMappings.VOICE_MEDIC != null) {
            while (ModKeyMappings.VOICE_MEDIC.consumeClick()) {
                // select does not require the menu to be open, so the command keys send their
                // command even while the menu is closed.
                ClientMercCommandMenu.select(MercVoiceCommand.MEDIC);
            }
        }
        if (ModKeyMappings.VOICE_HELP != null) {
            while (ModKeyMappings.VOICE_HELP.consumeClick()) {
                ClientMercCommandMenu.select(MercVoiceCommand.HELP);
            }
        }
        if (ModKeyMappings.VOICE_GO != null) {
            while (ModKeyMappings.VOICE_GO.consumeClick()) {
                ClientMercCommandMenu.select(MercVoiceCommand.GO);
            }
        }
        if (ModKeyMappings.VOICE_UBER != null) {
            while (ModKeyMappings.VOICE_UBER.consumeClick()) {
                ClientMercCommandMenu.select(MercVoiceCommand.UBER);
            }
        }
    }
}
