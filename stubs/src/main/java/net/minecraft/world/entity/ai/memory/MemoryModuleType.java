// Stand-in for the host API net.minecraft.world.entity.ai.memory.MemoryModuleType, written from the mod's calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");

    private final String name;

    public MemoryModuleType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
