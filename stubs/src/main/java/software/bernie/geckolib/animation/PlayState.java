// Stand-in for the host API software.bernie.geckolib.animation.PlayState, written from the mod's calls.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
