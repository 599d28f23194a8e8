// Stand-in for the host API net.minecraft.server.level.ServerBossEvent, written from the mod's calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    @Override public void setProgress(float p) { super.setProgress(Math.max(0.0F, Math.min(1.0F, p))); }
    /**
     * Only records the player; Minecraft also sends the bar to that player's client.
     */
    public void addPlayer(ServerPlayer p) { players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }
    public void removeAllPlayers() { players.clear(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
}
