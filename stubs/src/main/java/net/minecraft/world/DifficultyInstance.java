// Stand-in for the host API net.minecraft.world.DifficultyInstance, written from the mod's calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance() { this(Difficulty.NORMAL, 0L, 0L, 0.0F); }

    // Regional difficulty from the world's difficulty, the day time and how long the chunk has been inhabited.
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effectiveDifficulty; }
    public boolean isHard() { return effectiveDifficulty >= Difficulty.HARD.ordinal(); }
    public boolean isHarderThan(float f) { return effectiveDifficulty > f; }
    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0F) return 0.0F;
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }

    // Plain form: the base difficulty scaled up to 1.5x as the world ages and the chunk is lived in.
    private static float calculate(Difficulty d, long levelTime, long inhabited, float moon) {
        // Unlike the game, there is no 72000-tick offset, no cap on the moon term and no EASY
        // halving.
        float age = Math.max(0.0F, Math.min(1.0F, levelTime / 1440000.0F));
        float lived = Math.max(0.0F, Math.min(1.0F, inhabited / 3600000.0F));
        return d.ordinal() * (0.75F + 0.25F * age + 0.25F * lived + 0.25F * Math.max(0.0F, Math.min(1.0F, moon)));
    }
}
