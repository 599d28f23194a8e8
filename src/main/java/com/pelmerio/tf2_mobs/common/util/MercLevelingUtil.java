/*
 * Reads and writes a player's experience as one total point count. It converts to and from level
 * plus progress using a three-part level curve.
 */
package com.pelmerio.tf2_mobs.common.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class MercLevelingUtil {
    private MercLevelingUtil() {}

    /**
     * Points needed to go from this level to the next; e.g. level 16 needs 5 × 16 − 38 = 42.
     */
    private static int xpNeededToNextLevel(int level) {
        if (level >= 31) return 9 * level - 158;
        if (level >= 16) return 5 * level - 38;
        return 2 * level + 7;
    }

    /**
     * Total points needed to reach the start of a level; e.g. level 10 needs 100 + 60 = 160.
     */
    private static int totalXpForLevel(int level) {
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) Math.floor(2.5 * level * level - 40.5 * level + 360);
        return (int) Math.floor(4.5 * level * level - 162.5 * level + 2220);
    }

    public static int getPlayerTotalXp(Player player) {
        int level = Math.max(0, player.experienceLevel);
        int base = totalXpForLevel(level);
        int toNext = xpNeededToNextLevel(level);
        // Progress is a 0–1 fraction of the current level's cost, so the total is rounded to whole
        // points.
        int progress = Math.round(player.experienceProgress * toNext);
        return Math.max(0, base + progress);
    }

    public static void setPlayerTotalXp(Player player, int total) {
        int target = Math.max(0, total);

        int level = 0;
        // Climbs one level at a time until the next level costs more than the target, stopping at
        // 20000 at most. E.g. 200 points stops at level 11 (187), which leaves 13 of 29 points
        // toward level 12.
        while (totalXpForLevel(level + 1) <= target && level < 20000) {
            level++;
        }

        int base = totalXpForLevel(level);
        int into = target - base;
        int toNext = xpNeededToNextLevel(level);

        player.experienceLevel = level;
        player.totalExperience = target;
        player.experienceProgress = toNext <= 0 ? 0f : Mth.clamp(into / (float) toNext, 0f, 1f);
    }
}
