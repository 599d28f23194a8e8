// Stand-in for the host API net.minecraft.world.scores.PlayerTeam, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public String getName() { return name; }
    @Override public Collection<String> getPlayers() { return players; }
    @Override public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    /**
     * Only sets the flag; Minecraft's setter also calls scoreboard.onTeamChanged so that a server
     * scoreboard sends the update.
     */
    public void setAllowFriendlyFire(boolean v) { allowFriendlyFire = v; }
    @Override public String toString() { return name; }
}
