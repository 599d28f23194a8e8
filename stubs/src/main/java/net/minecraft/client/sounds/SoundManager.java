// Stand-in for the host API net.minecraft.client.sounds.SoundManager, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) { soundEngine.play(sound); }
    public void stop(SoundInstance sound) { soundEngine.stop(sound); }
    public void stop() { soundEngine.stopAll(); }
    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }
    /** The sounds playing now (the stand-in's view of what the player hears). */
    public java.util.Set<SoundInstance> playing() { return soundEngine.playing(); }
    public void tick(boolean paused) { soundEngine.tick(paused); }
}
