// Stand-in for the host API net.neoforged.fml.ModList, written from the mod's calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public List<ModContainer> getSortedMods() { return new ArrayList<>(mods.values()); }

    /** Called by the loader for each mod it constructs. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public void clear() { mods.clear(); }
}
