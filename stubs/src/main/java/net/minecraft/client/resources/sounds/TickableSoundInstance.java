// Stand-in for the host API net.minecraft.client.resources.sounds.TickableSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
