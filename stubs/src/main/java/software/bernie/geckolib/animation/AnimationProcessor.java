// Stand-in for the host API software.bernie.geckolib.animation.AnimationProcessor, written from the mod's calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new HashMap<>();

    public void registerGeoBone(GeoBone bone) {
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) registerGeoBone(child);
    }

    public GeoBone getBone(String boneName) { return bones.get(boneName); }
}
