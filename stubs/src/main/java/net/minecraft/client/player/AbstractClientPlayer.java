// Stand-in for the host API net.minecraft.client.player.AbstractClientPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN =
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
    }

    /**
     * Always the wide Steve skin here; the game picks the skin from player info or UUID.
     */
    public PlayerSkin getSkin() { return DEFAULT_SKIN; }
}
