// Stand-in for the host API software.bernie.geckolib.animatable.SingletonGeoAnimatable, written from the mod's calls.
package software.bernie.geckolib.animatable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    Set<GeoAnimatable> SYNCED = ConcurrentHashMap.newKeySet();

    static void registerSyncedAnimatable(GeoAnimatable animatable) { SYNCED.add(animatable); }
}
