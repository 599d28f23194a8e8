// Stand-in for the host API net.neoforged.fml.config.IConfigSpec, written from the mod's calls.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Puts every value back to its default. */
    void resetToDefaults();

    /** Loads values from a flat map of dotted paths ("section.key") to raw values; unknown keys are ignored. */
    void load(Map<String, Object> values);

    /** The current values as a flat map of dotted paths to values. */
    Map<String, Object> snapshot();
}
