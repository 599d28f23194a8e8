// Stand-in for the host API software.bernie.geckolib.animation.RawAnimation, written from the mod's calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation then(String animName, Animation.LoopType loopType) { stages.add(new Stage(animName, loopType, 0)); return this; }
    public RawAnimation thenLoop(String animName) { return then(animName, Animation.LoopType.LOOP); }
    public RawAnimation thenPlay(String animName) { return then(animName, Animation.LoopType.PLAY_ONCE); }
    public RawAnimation thenPlayAndHold(String animName) { return then(animName, Animation.LoopType.HOLD_ON_LAST_FRAME); }
    public RawAnimation thenWait(int ticks) { stages.add(new Stage("internal.wait", Animation.LoopType.PLAY_ONCE, ticks)); return this; }

    public List<Stage> getAnimationStages() { return stages; }

    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }
    @Override public int hashCode() { return stages.hashCode(); }

    public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {}
}
