package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side-only overheal shield rendering.
 *
 * Implementation detail:
 * - Overheal is not an attribute. It's stored in a data attachment on the player.
 * - For the HUD, we want the hearts UI to show overheal as an additional absorption shield.
 * - This class temporarily patches the local player's absorption value for rendering,
 *   then restores it right after the GUI is drawn.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientOverhealHud {
    // Absorption is capped by max_absorption, so the cap is raised by the overheal while patched.
    private static final ResourceLocation HUD_MAX_ABSORPTION_ID = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "overheal_hud");
    // Whether we've already patched absorption this frame.
    private static boolean patched = false;
    /**
     * NaN marks "nothing saved", so Post does not restore a stale value.
     */
    private static float savedAbsorption = Float.NaN;

    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // Spectators are left unpatched.
        if (player.isSpectator()) return;

        float overheal = OverhealCapability.get(player).get();
        // Nothing is patched when the overheal is zero or negative, so Post finds patched false and
        // does nothing.
        if (overheal <= 0.0f) return;

        // The guard stops repeated Pre calls from saving the already-boosted value. That would
        // stack the overheal and lose the real absorption.
        if (!patched) {
            savedAbsorption = player.getAbsorptionAmount();
            patched = true;
            AttributeInstance max = player.getAttribute(Attributes.MAX_ABSORPTION);
            if (max != null) max.addOrUpdateTransientModifier(new AttributeModifier(HUD_MAX_ABSORPTION_ID, overheal, AttributeModifier.Operation.ADD_VALUE));
            // The sum is written into real absorption. It stays there until Post restores the
            // saved value.
            player.setAbsorptionAmount(savedAbsorption + overheal);
        }
    }

    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        if (!patched) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null && !Float.isNaN(savedAbsorption)) {
            // The restore is skipped if the player went null in between, but the flag is still
            // cleared.
            AttributeInstance max = player.getAttribute(Attributes.MAX_ABSORPTION);
            if (max != null) max.removeModifier(HUD_MAX_ABSORPTION_ID);
            player.setAbsorptionAmount(savedAbsorption);
        }
        patched = false;
        savedAbsorption = Float.NaN;
    }
}
