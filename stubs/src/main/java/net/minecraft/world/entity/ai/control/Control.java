// Stand-in for the host API net.minecraft.world.entity.ai.control.Control, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxStep) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxStep, Math.min(maxStep, d));
    }
}
