// Stand-in for the host API net.minecraft.world.flag.FeatureFlags, written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("minecraft:vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
