// Stand-in for the host API software.bernie.geckolib.animation.Animation, written from the mod's calls.
package software.bernie.geckolib.animation;

public class Animation {
    public enum LoopType { DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
}
