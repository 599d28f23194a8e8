// Stand-in for the host API net.minecraft.world.entity.MobSpawnType, written from the mod's calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, MOB_SUMMONED, JOCKEY, EVENT, CONVERSION, REINFORCEMENT,
    TRIGGERED, BUCKET, SPAWN_EGG, COMMAND, DISPENSER, PATROL, TRIAL_SPAWNER;

    /**
     * SPAWNER counts too, unlike the game.
     */
    public static boolean isSpawner(MobSpawnType t) { return t == SPAWNER || t == TRIAL_SPAWNER; }
    public static boolean ignoresLightRequirements(MobSpawnType t) { return isSpawner(t); }
}
