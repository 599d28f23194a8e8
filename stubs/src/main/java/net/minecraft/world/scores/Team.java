// Stand-in for the host API net.minecraft.world.scores.Team, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public abstract String getName();
    public abstract Collection<String> getPlayers();
    public abstract boolean isAllowFriendlyFire();

    public boolean isAlliedTo(Team other) { return other != null && this == other; }
}
