// Stand-in for the host API software.bernie.geckolib.animation.AnimationController, written from the mod's calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    /**
     * The handler is only stored, and nothing in this stub runs it. GeckoLib calls it each time
     * the controller is processed.
     */
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected double animationSpeed = 1;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected boolean animationFinished;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() { return name; }
    public T getAnimatable() { return animatable; }
    public AnimationStateHandler<T> getStateHandler() { return stateHandler; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        setAnimation(anim);
        return true;
    }

    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    /**
     * For a null animation, or one with no stages, GeckoLib stops the controller. This stub just
     * stores the value as the current animation.
     */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || !rawAnimation.equals(currentRawAnimation)) animationFinished = false;
        currentRawAnimation = rawAnimation;
    }

    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    /**
     * Nothing in this stub ever sets animationFinished to true, so this always returns false.
     * GeckoLib reports true once a non-looping animation has run out.
     */
    public boolean hasAnimationFinished() { return animationFinished; }

    public void forceAnimationReset() { currentRawAnimation = null; animationFinished = false; }

    public AnimationController<T> setAnimationSpeed(double speed) { animationSpeed = speed; return this; }
    public double getAnimationSpeed() { return animationSpeed; }

    public AnimationController<T> transitionLength(int ticks) { transitionLength = ticks; return this; }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
