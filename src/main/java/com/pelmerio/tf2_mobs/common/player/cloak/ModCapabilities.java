/*
 * Holds the shared capability handle for PlayerCloakData, obtained once through a CapabilityToken
 * and kept in a static constant.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class ModCapabilities {
    private ModCapabilities() {}

    public static final Capability<com.pelmerio.tf2_mobs.common.player.cloak.PlayerCloakData> PLAYER_CLOAK =
            CapabilityManager.get(new CapabilityToken<>() {});
}
