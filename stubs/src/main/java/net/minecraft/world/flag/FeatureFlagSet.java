// Stand-in for the host API net.minecraft.world.flag.FeatureFlagSet, written from the mod's calls.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of(String... names) { return new FeatureFlagSet(Set.of(names)); }
    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }
}
