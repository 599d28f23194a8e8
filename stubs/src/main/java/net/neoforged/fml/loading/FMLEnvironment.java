// Stand-in for the host API net.neoforged.fml.loading.FMLEnvironment, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
}
