// Stand-in for the host API net.minecraft.advancements.Advancement, written from the mod's calls.
package net.minecraft.advancements;

import java.util.Map;

/** An advancement as the stand-in reads it: its criteria only (all of them are required). */
public record Advancement(Map<String, Criterion<?>> criteria) {}
