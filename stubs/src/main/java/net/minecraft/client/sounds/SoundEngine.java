// Stand-in for the host API net.minecraft.client.sounds.SoundEngine, written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    public void play(SoundInstance sound) {
        // Records the sound with an empty channel handle and runs no checks; Minecraft resolves
        // the sound event, may skip it, and opens an audio channel.
        instanceToChannel.put(sound, new ChannelAccess.ChannelHandle(null));
        if (sound instanceof TickableSoundInstance t) tickingSounds.add(t);
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.release();
        tickingSounds.remove(sound);
    }

    public void stopAll() { for (SoundInstance s : List.copyOf(instanceToChannel.keySet())) stop(s); }

    public boolean isActive(SoundInstance sound) { return instanceToChannel.containsKey(sound); }
    /** The sounds playing now (the stand-in's view of what the player hears). */
    public java.util.Set<SoundInstance> playing() { return java.util.Collections.unmodifiableSet(instanceToChannel.keySet()); }

    public void tick(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance t : List.copyOf(tickingSounds)) {
            if (!t.isStopped()) t.tick();
            if (t.isStopped()) stop(t);
        }
    }

    public void destroy() { stopAll(); }
}
