/*
 * Catches raw key presses while the merc command menu is open, so that keys 1 to 4 pick a voice
 * command instead of reaching the game. The guards run in this order: wrong window, closed menu,
 * non-press action, unmapped key. Each guard returns early without cancelling and leaves the event
 * to vanilla.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_2;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_3;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_4;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;

import com.pelmerio.tf2_mobs.client.ClientMercCommandMenu;
import com.pelmerio.tf2_mobs.common.voice_commands.MercVoiceCommand;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandler_MercCommandMenuMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void tf2_mobs$handleMercCommandMenuNumberKeys(
            long window,
            int key,
            int scanCode,
            int action,
            int modifiers,
            CallbackInfo ci
    ) {
        Minecraft minecraft = Minecraft.getInstance();

        if (window != minecraft.getWindow().getWindow()) {
            return;
        }

        if (!ClientMercCommandMenu.isOpen()) {
            return;
        }

        // Release and repeat events are not consumed, so holding a number key down does not select
        // the command again.
        if (action != GLFW_PRESS) {
            return;
        }

        MercVoiceCommand command = switch (key) {
            case GLFW_KEY_1 -> MercVoiceCommand.MEDIC;
            case GLFW_KEY_2 -> MercVoiceCommand.HELP;
            case GLFW_KEY_3 -> MercVoiceCommand.GO;
            case GLFW_KEY_4 -> MercVoiceCommand.UBER;
            default -> null;
        };

        if (command == null) {
            return;
        }

        ClientMercCommandMenu.select(command);

        // Cancelling at HEAD skips the rest of keyPress, so other bindings on the same key, such
        // as hotbar slots, do not also fire.
        ci.cancel();
    }
}
