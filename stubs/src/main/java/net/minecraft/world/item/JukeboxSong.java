// Stand-in for the host API net.minecraft.world.item.JukeboxSong, written from the mod's calls.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    public int lengthInTicks() { return (int) Math.ceil(lengthInSeconds * 20.0F); }

    // The song a disc names (its jukebox_playable component), looked up in the song registry.
    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        ResourceKey<JukeboxSong> key = stack.get(DataComponents.JUKEBOX_PLAYABLE);
        if (key == null) return Optional.empty();
        return registries.<JukeboxSong>lookupOrThrow(Registries.JUKEBOX_SONG).get(key).map(h -> (Holder<JukeboxSong>) h);
    }
}
