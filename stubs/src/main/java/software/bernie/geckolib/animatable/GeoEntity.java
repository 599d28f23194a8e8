// Stand-in for the host API software.bernie.geckolib.animatable.GeoEntity, written from the mod's calls.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        long id = this instanceof Entity e ? e.getId() : 0;
        getAnimatableInstanceCache().getManagerForId(id).tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) { return entity instanceof Entity e ? e.tickCount : 0; }
}
