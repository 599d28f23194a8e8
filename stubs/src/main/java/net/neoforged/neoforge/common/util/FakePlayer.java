// Stand-in for the host API net.neoforged.neoforge.common.util.FakePlayer, written from the mod's calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client: it is never ticked by the server and its messages go nowhere. */
public class FakePlayer extends ServerPlayer {
    /**
     * Sets no fake network connection, unlike NeoForge's FakePlayer.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }

    @Override public void displayClientMessage(Component chatComponent, boolean actionBar) {}
    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean isSpectator() { return false; }
}
