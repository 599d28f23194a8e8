// Stand-in for the host API net.minecraft.world.item.JukeboxSongPlayer, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxSongPlayer {
    private final Runnable onSongChanged;
    private final BlockPos blockPos;
    private Holder<JukeboxSong> song;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos blockPos) { this.onSongChanged = onSongChanged; this.blockPos = blockPos; }

    public boolean isPlaying() { return song != null; }
    public JukeboxSong getSong() { return song == null ? null : song.value(); }
    public long getTicksSinceSongStarted() { return ticksSinceSongStarted; }
    public void setSongWithoutPlaying(Holder<JukeboxSong> s, long ticks) { song = s; ticksSinceSongStarted = ticks; }
    /**
     * Only sets the song and runs the callback; vanilla also notifies the level and its listeners
     * that the song started.
     */
    public void play(LevelAccessor level, Holder<JukeboxSong> s) { song = s; ticksSinceSongStarted = 0; onSongChanged.run(); }
    public void stop(LevelAccessor level, BlockState state) { if (song != null) { song = null; ticksSinceSongStarted = 0; onSongChanged.run(); } }
    public void tick(LevelAccessor level, BlockState state) {
        if (song == null) return;
        if (ticksSinceSongStarted >= song.value().lengthInTicks() + 20) stop(level, state); else ticksSinceSongStarted++;
    }
}
