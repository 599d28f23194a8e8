// Stand-in for the host API net.minecraft.world.entity.ai.Brain, written from the mod's calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Memories only; the mobs here are driven by goal selectors. */
public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) { if (value == null) memories.remove(type); else memories.put(type, value); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
}
