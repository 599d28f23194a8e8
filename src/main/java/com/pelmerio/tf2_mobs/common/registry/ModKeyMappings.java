/*
 * Creates the five voice command key bindings on the client and hands them to NeoForge's key
 * mapping registration event, grouped under one controls category. The annotation subscribes the
 * class to the mod bus on the client distribution only. The public KeyMapping fields stay null
 * until that event has run, so any code reading them must run afterwards and on the client.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = ModItems.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModKeyMappings {

    /**
     * The category and key names double as translation keys on the controls screen; the mapping
     * name also identifies the binding in saved options, so renaming one drops a player's custom
     * binding.
     */
    public static final String CAT_MERC_COMMANDS = "key.categories.tf2_mobs.commands";

    public static final String KEY_VOICE_MENU = "key.tf2_mobs.voice_menu";
    public static final String KEY_VOICE_MEDIC = "key.tf2_mobs.voice_medic";
    public static final String KEY_VOICE_HELP = "key.tf2_mobs.voice_help";
    public static final String KEY_VOICE_GO = "key.tf2_mobs.voice_go";
    public static final String KEY_VOICE_UBER = "key.tf2_mobs.voice_uber";

    public static KeyMapping VOICE_MENU;
    public static KeyMapping VOICE_MEDIC;
    public static KeyMapping VOICE_HELP;
    public static KeyMapping VOICE_GO;
    public static KeyMapping VOICE_UBER;

    private ModKeyMappings() {}

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Only the voice menu has a default key, Z; the other four use InputConstants.UNKNOWN,
        // which leaves them unbound until the player assigns a key.
        VOICE_MENU = new KeyMapping(KEY_VOICE_MENU, InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_Z, CAT_MERC_COMMANDS);
        VOICE_MEDIC = new KeyMapping(KEY_VOICE_MEDIC, InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), CAT_MERC_COMMANDS);
        VOICE_HELP = new KeyMapping(KEY_VOICE_HELP, InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), CAT_MERC_COMMANDS);
        VOICE_GO = new KeyMapping(KEY_VOICE_GO, InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), CAT_MERC_COMMANDS);
        VOICE_UBER = new KeyMapping(KEY_VOICE_UBER, InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), CAT_MERC_COMMANDS);

        // Each mapping must be registered with the event or it never appears in the controls
        // screen and never receives key presses.
        event.register(VOICE_MENU);
        event.register(VOICE_MEDIC);
        event.register(VOICE_HELP);
        event.register(VOICE_GO);
        event.register(VOICE_UBER);
    }
}
