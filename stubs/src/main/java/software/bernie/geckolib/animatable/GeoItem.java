// Stand-in for the host API software.bernie.geckolib.animatable.GeoItem, written from the mod's calls.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
