/*
 * Builds the resource keys that the music disc items point at, each naming an entry of the jukebox
 * song registry under the mod's namespace.
 */
package com.pelmerio.tf2_mobs.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.JukeboxSong;

public final class ModJukeboxSongs {

    public static final ResourceKey<JukeboxSong> MEDIC    = create("medic_disc");
    public static final ResourceKey<JukeboxSong> DEMOMAN  = create("demoman_disc");
    public static final ResourceKey<JukeboxSong> SOLDIER  = create("soldier_disc");
    public static final ResourceKey<JukeboxSong> ENGINEER = create("engineer_disc");
    public static final ResourceKey<JukeboxSong> SAXTON   = create("saxton_disc");
    public static final ResourceKey<JukeboxSong> RED      = create("red_disc");
    public static final ResourceKey<JukeboxSong> BLU      = create("blu_disc");
    public static final ResourceKey<JukeboxSong> KAZOTSKY = create("kazotsky_disc");

    /**
     * Combines the mod id with the given path, so create("medic_disc") yields the key
     * tf2_mobs:medic_disc in Registries.JUKEBOX_SONG; it only names an entry and registers
     * nothing.
     */
    private static ResourceKey<JukeboxSong> create(String name) {
        return ResourceKey.create(
            Registries.JUKEBOX_SONG,
            ResourceLocation.fromNamespaceAndPath(ModItems.MODID, name)
        );
    }

    private ModJukeboxSongs() {}
}
