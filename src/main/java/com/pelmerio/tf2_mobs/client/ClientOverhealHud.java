package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.overheal.IOverheal;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;

/**
 * Client-side-only overheal shield rendering.
 *
 * Implementation detail:
 * - Overheal is not an attribute. It's stored in a capability on the player.
 * - For the HUD, we want the hearts UI to show overheal as an additional absorption shield.
 * - This class temporarily patches the local player's absorption value for rendering,
 *   then restores it right after the GUI is drawn.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientOverhealHud {
    // Whether we've already patched absorption this frame.
    private static boolean patched = false;
    /**
     * NaN marks "nothing saved", so Post does not restore a stale value.
     */
    private static float savedAbsorption = Float.NaN;

    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // Spectators are left unpatched.
        if (player.m_5833_()) return;

        float overheal = player.getCapability(OverhealCapability.CAPABILITY).map(IOverheal::get).orElse(0.0f);
        // Nothing is patched when there is no capability or the overheal is zero or negative, so
        // Post finds patched false and does nothing.
        if (overheal <= 0.0f) return;

        // The guard stops repeated Pre calls from saving the already-boosted value. That would
        // stack the overheal and lose the real absorption.
        if (!patched) {
            savedAbsorption = player.m_6103_();
            patched = true;
            // The sum is written into real absorption. It stays there until Post restores the
            // saved value.
            player.m_7911_(savedAbsorption + overheal);
        }
    }

    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        if (!patched) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player != null && !Float.isNaN(savedAbsorption)) {
            // The restore is skipped if the player went null in between, but the flag is still
            // cleared.
            player.m_7911_(savedAbsorption);
        }
        patched = false;
        savedAbsorption = Float.NaN;
    }
}
