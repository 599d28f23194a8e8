/*
 * Runs raid logic on each server level tick and starts random daily raids in the overworld. Every
 * tick first advances raids through `Tf2RaidManager.tickLevel`; then, in the overworld only, it
 * tries every player once per configured day at the trigger offset. The daily path and the forced
 * path share the surface, team and hostile/friendly weight rules. Both store day indexes in each
 * player's persistent data: the last day handled and the next day a raid is allowed.
 */
package com.pelmerio.tf2_mobs.common.raid;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class Tf2RaidRandomSurvivalEvents {

    /**
     * Both keys hold day indexes (dayTime divided by dayTicks), not tick counts.
     */
    private static final String NBT_NEXT_ALLOWED_DAY = "tf2_mobs.RaidNextAllowedDayIndex";
    private static final String NBT_LAST_DAY_RUN = "tf2_mobs.RaidLastDayChecked";

    private Tf2RaidRandomSurvivalEvents() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Raid ticking happens in every server dimension, before the overworld-only check
            // below.
            Tf2RaidManager.tickLevel(level);
            if (level.dimension() != Level.OVERWORLD) return;

            ModCommonConfig.Raid config = ModCommonConfig.COMMON.spawning.raid;

            // Load Config Values
            long dayTicks = Math.max(1L, config.dayTicks.get());
            // For example, with dayTicks 24000, a triggerTime of 30000 becomes 23999 so it can
            // still match a tick of the day.
            long triggerTime = Mth.clamp(config.triggerTime.get(), 0L, dayTicks - 1L);

            long dayTime = level.getDayTime();
            long dayIndex = dayTime / dayTicks;

            // Day 0 never triggers, so the first daily raid attempt can only happen on day 1.
            if (dayIndex <= 0L) return;

            // Check if we matched the configured trigger time
            if ((dayTime % dayTicks) != triggerTime) return;

            RandomSource random = level.getRandom();
            for (ServerPlayer player : level.players()) {
                tryStartDailyRaidForPlayer(level, player, random, dayIndex);
            }
        }
    }

    /**
     * Bypasses the game-mode, chance and cooldown checks of the daily path, but still
     * records cooldown and last day.
     */
    public static boolean forceStartRaidForPlayer(ServerLevel level, ServerPlayer player, RandomSource random) {
        if (level.dimension() != Level.OVERWORLD) return false;

        ModCommonConfig.Raid config = ModCommonConfig.COMMON.spawning.raid;

        // 1. Surface Check
        int minY = config.minY.get();
        BlockPos pos = player.blockPosition();
        // A player is refused only when both at or below minY and without sky; with minY 50, y 40
        // under a roof fails, while y 40 under open sky passes.
        if (pos.getY() <= minY && !level.canSeeSky(pos)) return false;

        // 2. Calculate Day Index for Cooldown tracking
        long dayTicks = Math.max(1L, config.dayTicks.get());
        long dayIndex = level.getDayTime() / dayTicks;
        // Day 0 is raised to 1 so that the stored indexes match those the daily path uses, which
        // starts at day 1.
        if (dayIndex <= 0L) dayIndex = 1L; // Ensure we don't start in the negative/zero range for cooldowns

        // 3. Roll for Type based on Config Weights
        double hostileWeight = Math.max(0.0, config.hostileWeight.get());
        double friendlyWeight = Math.max(0.0, config.friendlyWeight.get());
        double total = hostileWeight + friendlyWeight;

        boolean hostile;
        if (total <= 0.0) {
            hostile = true; // Fallback if config allows 0
        } else {
            // With hostile weight 3 and friendly weight 1, the raid is hostile when the roll is
            // below 0.75.
            hostile = random.nextDouble() < (hostileWeight / total);
        }

        Tf2Team playerTeam = Tf2Teams.getTeam(player);
        // Tf2RaidManager.startRaid throws for a defender outside RED and BLU, so a teamless player
        // gets no raid (and keeps the Raid item), as /tf2 raid refuses one.
        if (!playerTeam.isRedOrBlu()) return false;
        Tf2Team baseTeam = playerTeam;

        // If hostile, they come from the OPPOSITE team. If friendly, they come from the SAME team.
        Tf2Team attackers = hostile ? opposite(baseTeam) : baseTeam;

        Tf2RaidInstance raid = Tf2RaidManager.startRaid(player, pos, attackers);
        // A null result means the manager did not start a raid, so no message is sent and no
        // cooldown is written.
        if (raid == null) return false;

        // 4. Trigger Advancement Criteria
        ModCriteriaTriggers.TF2_RAID_START.get().trigger(player, raid.hostile);

        // 5. Send Chat Message based on Type
        Component msg = Component.translatable(
                raid.hostile
                        ? "message.tf2_mobs.raid.start.hostile"
                        : "message.tf2_mobs.raid.start.friendly"
        );
        player.sendSystemMessage(msg);

        // 6. Update Cooldown Data (Using day indexes, not seconds)
        CompoundTag persistentData = player.getPersistentData();
        int cooldownDays = Math.max(0, config.cooldownDays.get());
        // With dayIndex 5 and cooldownDays 3, the next allowed day is 8; the daily path skips days
        // 6 and 7.
        persistentData.putLong(NBT_NEXT_ALLOWED_DAY, dayIndex + cooldownDays);
        persistentData.putLong(NBT_LAST_DAY_RUN, dayIndex);

        return true;
    }

    static void tryStartDailyRaidForPlayer(ServerLevel level, ServerPlayer player, RandomSource random, long dayIndex) {
        // Checks
        if (player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) return;

        ModCommonConfig.Raid config = ModCommonConfig.COMMON.spawning.raid;

        int minY = config.minY.get();
        BlockPos pos = player.blockPosition();
        if (pos.getY() <= minY && !level.canSeeSky(pos)) return;

        Tf2Team playerTeam = Tf2Teams.getTeam(player);
        if (!playerTeam.isRedOrBlu()) return;

        CompoundTag persistentData = player.getPersistentData();
        long lastDay = persistentData.getLong(NBT_LAST_DAY_RUN);
        // A missing key reads as 0, which never equals a daily index of 1 or more.
        if (lastDay == dayIndex) return;
        // The day is recorded before the cooldown and chance checks, so each player gets at most
        // one attempt per day, even when the roll fails.
        persistentData.putLong(NBT_LAST_DAY_RUN, dayIndex);

        long nextAllowedDay = persistentData.getLong(NBT_NEXT_ALLOWED_DAY);
        if (dayIndex < nextAllowedDay) return;

        // Chance Roll
        float chance = (float) Mth.clamp(config.dailyChance.get(), 0.0, 1.0);
        // With dailyChance 0.25, a raid starts only when the roll is below 0.25; a chance of 0
        // never passes.
        if (random.nextFloat() >= chance) return;

        // Type Roll
        double hostileWeight = Math.max(0.0, config.hostileWeight.get());
        double friendlyWeight = Math.max(0.0, config.friendlyWeight.get());
        double total = hostileWeight + friendlyWeight;
        // Unlike the forced path, weights that sum to zero mean no daily raid at all.
        if (total <= 0.0) return;

        double roll = random.nextDouble();
        boolean hostile = roll < (hostileWeight / total);

        Tf2Team attackers = hostile ? opposite(playerTeam) : playerTeam;
        if (!attackers.isRedOrBlu()) return;

        //origin is player pos.
        Tf2RaidInstance raid = Tf2RaidManager.startRaid(player, pos, attackers);
        if (raid == null) return;
        // 4. Trigger Advancement
        ModCriteriaTriggers.TF2_RAID_START.get().trigger(player, raid.hostile);

        // 5. Chat Message
        Component msg = Component.translatable(
                raid.hostile
                        ? "message.tf2_mobs.raid.start.hostile"
                        : "message.tf2_mobs.raid.start.friendly"
        );
        player.sendSystemMessage(msg);

        // The cooldown is written only after a raid has actually started, so a failed chance roll
        // costs no cooldown days.
        int cooldownDays = Math.max(0, config.cooldownDays.get());
        persistentData.putLong(NBT_NEXT_ALLOWED_DAY, dayIndex + cooldownDays);
    }

    private static Tf2Team opposite(Tf2Team t) {
        // Any team other than RED or BLU maps to NONE.
        return switch (t) {
            case RED -> Tf2Team.BLU;
            case BLU -> Tf2Team.RED;
            default -> Tf2Team.NONE;
        };
    }
}
