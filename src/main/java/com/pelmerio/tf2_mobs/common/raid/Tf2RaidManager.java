/*
 * Runs mercenary raids for each server level. startRaid stores a new raid in the level's
 * Tf2RaidsSavedData in the CHARGING state. tickLevel then moves each stored raid through CHARGING,
 * SPAWNING, ACTIVE and FINISHED, and removes finished raids after its loop. Spawning picks chunks
 * where a square around the origin overlaps the target player's simulation square, places groups
 * of mercs on solid, hazard-free ground near the origin's height, and records each merc's UUID and
 * max health on the raid. Hostile raids are summed per target player into one boss bar, kept in a
 * weak map keyed by level, that only that player sees.
 */
package com.pelmerio.tf2_mobs.common.raid;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.MercSpawnArmorHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Static-only holder: raid state lives in Tf2RaidsSavedData, and the only state held here is the
 * per-level boss bar map.
 */
public final class Tf2RaidManager {
    private Tf2RaidManager() {}

    // 攻撃側"用意時間"
    //   Hostile: 8秒(160 tick) / Friendly: 1tick (ほぼ即時)
    private static final int CHARGE_TICKS_HOSTILE = 20 * 8;

    // Raid全体の最大寿命（約2分）
    private static final int RAID_TTL_TICKS = 20 * 120;

    /**
     * Half-width of the defender count box, turned into 3 * 16 = 48 blocks on each horizontal side
     * by countDefendersNearOrigin.
     */
    private static final int DEFENDER_RADIUS_CHUNKS = 3;

    /**
     * Bounds for Mth.nextInt, both inclusive, so a group rolls 4 to 9 members before being cut
     * down to what is left of the plan.
     */
    private static final int GROUP_MIN = 4;
    private static final int GROUP_MAX = 9;

    private static final int ORIGIN_SPAWN_RADIUS_CHUNKS = 6; // 原点近辺スポーン時の探索半径
    /**
     * Used while spawnAroundOrigin is set: with radius 3, a 7 x 7 square of 49 chunks around the
     * origin chunk must be loaded before spawning starts.
     */
    private static final int ORIGIN_SPAWN_REQUIRED_RADIUS_CHUNKS = 3;

    /**
     * Square radius around the origin for normal raids; also the upper cap on the
     * simulation-distance square taken around the player.
     */
    private static final int RAID_SPAWN_RADIUS_CHUNKS = 10;
    /**
     * Preferred ring of group chunks by Chebyshev distance from the origin chunk, 5 to 6
     * inclusive; if no candidate lies in the ring, every candidate is used.
     */
    private static final int GROUP_CHEB_MIN_CHUNKS = 5;
    private static final int GROUP_CHEB_MAX_CHUNKS = 6;

    // グループ内メンバーの散らばり幅と試行回数
    private static final int GROUP_MEMBER_SPREAD_BLOCKS = 6;
    /**
     * With a spread of 6, each axis offset is nextInt(13) - 6, so -6 to 6; the early compromise in
     * findNearbySpawnAround can only fire from try index 6 (18 / 3) onward.
     */
    private static final int GROUP_MEMBER_TRIES = 18;

    /**
     * Caps groups per tickSpawning call, so one tick places at most 32 * 9 = 288 mercs.
     */
    private static final int MAX_GROUPS_PER_TICK = 32;

    // Player毎のBossBar（ServerLevelのweak mapで管理）
    // 1プレイヤー=1本のBossBarだけ維持する
    private static final Map<ServerLevel, Map<UUID, ServerBossEvent>> BARS_BY_PLAYER = new WeakHashMap<>();

    // =========================================================
    // 開始（CHARGING）
    // =========================================================

    public static Tf2RaidInstance startRaid(ServerPlayer target, BlockPos origin, Tf2Team attackersTeam) {
        // Uses the target's own level; throws IllegalStateException if the target has no RED or
        // BLU team, and returns the raid already stored and marked dirty.
        return startRaidInternal(target.serverLevel(), target, origin, attackersTeam);
    }

    private static Tf2RaidInstance startRaidInternal(ServerLevel level, ServerPlayer player, BlockPos origin, Tf2Team attackersTeam) {
        Tf2RaidsSavedData data = Tf2RaidsSavedData.get(level);

        Tf2Team defendersTeam = Tf2Teams.getTeam(player);
        // Checked before anything is built or stored, so a rejected call leaves the saved data
        // untouched.
        if (!defendersTeam.isRedOrBlu()) {
            throw new IllegalStateException("Target player has no RED/BLU TF2 team");
        }

        Tf2RaidInstance r = new Tf2RaidInstance(UUID.randomUUID());
        r.targetPlayerId = player.getUUID();
        r.origin = origin.immutable();

        r.attackersTeam = attackersTeam;
        // Hostile means the attackers differ from the target's team: RED attacking a BLU player is
        // hostile, RED sent to a RED player is friendly and gets no boss bar.
        r.hostile = attackersTeam != defendersTeam;

        r.state = Tf2RaidState.CHARGING;

        // Friendlyは用意時間1tick（ほぼ即時スポーン扱い）、Hostileは8秒
        r.chargeTicksTotal = r.hostile ? CHARGE_TICKS_HOSTILE : 1;
        // chargeTicksTotal is kept beside the countdown so HostileAgg can turn the remaining ticks
        // into a 0 to 1 progress value.
        r.chargeTicksLeft = r.chargeTicksTotal;

        r.createdGameTime = level.getGameTime();
        // The lifetime counts from creation and covers charging and waiting too: a raid created at
        // game time 1000 finishes at 3400 whatever state it is in.
        r.expireAtGameTime = r.createdGameTime + RAID_TTL_TICKS;

        r.bossMaxHealthPool = 0.0;

        r.spawnGroupPos = null;
        r.spawnGroupLeft = 0;

        // 生成時点では plannedCount 未計算の可能性があるので0扱いにする（-1は残さない）
        if (r.plannedCount <= 0) r.plannedCount = 0;
        if (r.spawnedCount <= 0) r.spawnedCount = 0;

        // Once stored, the next tickLevel call on this level picks the raid up from data.all().
        data.put(r);
        data.setDirty();
        return r;
    }

    // =========================================================
    // Tick
    // =========================================================

    public static void tickLevel(ServerLevel level) {
        // Meant to run once per tick for each level; raids are only advanced, pruned and shown
        // while this is called.
        Tf2RaidsSavedData data = Tf2RaidsSavedData.get(level);

        // 全Raid集計（マルチ時に確実に混色するためPlayerごとに集計）
        Map<UUID, HostileAgg> hostileAggByPlayer = new HashMap<>();

        // 削除対象を集めてからまとめて削除（ConcurrentModification回避）
        List<UUID> toRemove = new ArrayList<>();

        // 1) まず各Raidを進める
        for (Tf2RaidInstance r : data.all()) {
            // tickOne may set FINISHED on this same call, so the finished check has to come after
            // it.
            tickOne(level, r);

            if (r.isFinished()) {
                toRemove.add(r.id);
                continue;
            }

            // HostileなRaidだけ集計（プレイヤーごと）
            if (r.hostile) {
                // Keyed by target player so several hostile raids on one player merge into one
                // bar; friendly raids never create an entry and so never show a bar.
                HostileAgg agg = hostileAggByPlayer.computeIfAbsent(r.targetPlayerId, k -> new HostileAgg());
                agg.accept(level, r);
            }
        }

        // 2) 終了したRaidを削除（ここだけでremove）
        for (UUID id : toRemove) {
            data.remove(id);
        }

        // 見える人（targetPlayerId一致）に“そのplayerの合成バー”を表示
        updatePlayerBars(level, hostileAggByPlayer);

        // Only removals are marked here; changes inside each raid are marked dirty by the tick
        // methods themselves.
        if (!toRemove.isEmpty()) data.setDirty();
    }

    /**
     * Expiry is checked first, so an expired raid ends with the straggler glow even if its target
     * has left; a missing target ends it without the glow. FINISHED falls through the switch
     * untouched.
     */
    private static void tickOne(ServerLevel level, Tf2RaidInstance r) {
        long now = level.getGameTime();

        if (now >= r.expireAtGameTime) {
            r.state = Tf2RaidState.FINISHED;

            // 時間切れで終了する場合、未到着の残党に発光を付ける
            revealStragglersOnFinish(level, r);

            Tf2RaidsSavedData.get(level).setDirty();
            return;
        }

        ServerPlayer target = level.getServer().getPlayerList().getPlayer(r.targetPlayerId);
        // The target logging out or being in another dimension ends the raid at once.
        if (target == null || target.serverLevel() != level) {
            r.state = Tf2RaidState.FINISHED;
            Tf2RaidsSavedData.get(level).setDirty();
            return;
        }

        switch (r.state) {
            case CHARGING -> tickCharging(level, r, target);
            case SPAWNING -> tickSpawning(level, r, target);
            case ACTIVE -> tickActive(level, r);
            default -> { }
        }
    }

    /**
     * Counts down one per tick and moves on the tick after reaching zero: a hostile raid spends
     * 160 ticks counting and switches on the 161st, a friendly one goes 1 to 0 on its first tick
     * and switches on its second.
     */
    private static void tickCharging(ServerLevel level, Tf2RaidInstance r, ServerPlayer target) {
        if (r.chargeTicksLeft > 0) {
            r.chargeTicksLeft--;
            Tf2RaidsSavedData.get(level).setDirty();
            return;
        }

        // 用意完了 -> SPAWNINGへ（ここで予定数を確定）
        if (r.plannedCount <= 0) {
            r.plannedCount = computePlannedCount(level, r);
            Tf2RaidsSavedData.get(level).setDirty();
        }

        // 原点近辺スポーン時は、原点±3chunkが実際にロードされるまで待つ
        // （view距離に依存せず、原点周辺が安定してから襲撃スポーンを開始する）
        if (r.spawnAroundOrigin && !isOriginAreaLoaded(level, r.origin, ORIGIN_SPAWN_REQUIRED_RADIUS_CHUNKS)) {
            // While waiting nothing changes, but the raid can still run out its lifetime in
            // tickOne.
            return;
        }

        // Group tracking fields are cleared on every state change so no group carries over into
        // the next phase.
        r.state = Tf2RaidState.SPAWNING;
        r.spawnGroupPos = null;
        r.spawnGroupLeft = 0;
        Tf2RaidsSavedData.get(level).setDirty();
    }

    /**
     * Places whole groups until spawnedCount reaches plannedCount, over as many ticks as needed,
     * stopping early within a tick when a group comes up short.
     */
    private static void tickSpawning(ServerLevel level, Tf2RaidInstance r, ServerPlayer target) {
        // Clamped to zero, so a plan of 0 (possible for friendly raids with a 0..0 config range)
        // switches straight to ACTIVE, where an empty raider list finishes it on the next tick.
        int remain = Math.max(0, r.plannedCount - r.spawnedCount);
        if (remain <= 0) {
            r.state = Tf2RaidState.ACTIVE;
            r.spawnGroupPos = null;
            r.spawnGroupLeft = 0;
            Tf2RaidsSavedData.get(level).setDirty();
            return;
        }

        RandomSource rng = level.getRandom();

        // Friendly-or-not does not matter here; only spawnAroundOrigin picks the 6-chunk or
        // 10-chunk square.
        int raidRadius = r.spawnAroundOrigin ? ORIGIN_SPAWN_RADIUS_CHUNKS : RAID_SPAWN_RADIUS_CHUNKS;

        // Rebuilt every tick because the player moves and chunks start or stop ticking.
        List<ChunkPos> candidatesAll = collectSpawnChunksInIntersection(level, target, r.origin, raidRadius);
        if (candidatesAll.isEmpty()) {
            // 条件を満たすチャンクが無い間は、無限ループさせず「スポーンせず待つ」
            return;
        }

        // Example with origin chunk (0, 0): chunk (5, -2) has distance 5 and is kept, (3, 4) has
        // distance 4 and (7, 0) has distance 7, so both are dropped.
        List<ChunkPos> candidates = filterCandidatesByChebDistance(candidatesAll, new ChunkPos(r.origin),
                GROUP_CHEB_MIN_CHUNKS, GROUP_CHEB_MAX_CHUNKS);

        // Falls back to the whole overlap when the ring is empty, for instance when the player's
        // simulation square does not reach 5 chunks out from the origin.
        if (candidates.isEmpty()) {
            candidates = candidatesAll;
        }

        int groups = 0;
        while (remain > 0 && groups < MAX_GROUPS_PER_TICK) {
            groups++;

            // Trimmed to what is left: with 6 remaining and a roll of 8, the group has 6 members.
            int groupSize = Mth.nextInt(rng, GROUP_MIN, GROUP_MAX);
            groupSize = Math.min(groupSize, remain);

            // Each group draws its own centre, so groups spread over the candidate chunks,
            // preferring a Y close to the origin's.
            BlockPos center = pickSpawnPosFromCandidates(level, candidates, rng, r.origin.getY());
            if (center == null) break;

            // A group that places nobody ends this tick's loop; the raid stays in SPAWNING and
            // tries again next tick.
            int spawnedThisGroup = spawnGroupAroundCenter(level, r, center, groupSize, rng);
            if (spawnedThisGroup <= 0) {
                // 無駄打ちを続けると重いので中断
                break;
            }

            // Only mercs actually added to the level count, so the plan is met by real spawns; a
            // shorter group than rolled also ends the loop for this tick.
            r.spawnedCount += spawnedThisGroup;
            remain = Math.max(0, r.plannedCount - r.spawnedCount);

            // 1グループが途中で失敗(スポーン数が足りない)なら、次tickに回す（無限ループ防止）
            if (spawnedThisGroup < groupSize) break;
        }

        // 予定数に到達したらACTIVEへ
        if (r.spawnedCount >= r.plannedCount) {
            // Reaching the plan here switches to ACTIVE in the same tick instead of waiting for
            // the remain check at the top of the next call.
            r.state = Tf2RaidState.ACTIVE;
            r.spawnGroupPos = null;
            r.spawnGroupLeft = 0;
        }

        // Marked dirty on every call that got past the empty-candidate wait, even if no merc was
        // placed.
        Tf2RaidsSavedData.get(level).setDirty();
    }

    /**
     * Makes exactly count attempts and returns how many mercs entered the level; failed attempts
     * are not retried here.
     */
    private static int spawnGroupAroundCenter(ServerLevel level, Tf2RaidInstance raid, BlockPos center, int count, RandomSource random) {
        int spawned = 0;

        for (int i = 0; i < count; i++) {
            BlockPos spawnPos = findNearbySpawnAround(level, center, random, raid.origin.getY());
            // Without a nearby spot the member stands on the group centre itself.
            if (spawnPos == null) spawnPos = center; // 内部で落ちないだけのフォールバック（セーフティ寄せはしない）

            // Friendly raids pick uniformly from the nine types; hostile raids use the configured
            // weights. A null type (team not RED or BLU) skips the attempt.
            EntityType<? extends MercEntity> type = pickMercTypeForRaid(random, raid.attackersTeam, raid.hostile);
            if (type == null) continue;

            MercEntity merc = type.create(level);
            if (merc == null) continue;

            // Centred on the block with a random yaw in 0 to 360 degrees and level pitch.
            merc.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, random.nextFloat() * 360f, 0f);
            // Team and march target are set before finalizeMobSpawn and before the armour helper,
            // so both see a merc already tied to the raid.
            Tf2Teams.setTeam(merc, raid.attackersTeam);
            merc.setRaidMoveTargetPos(raid.origin);

            DifficultyInstance difficulty = level.getCurrentDifficultyAt(spawnPos);
            // Runs the spawn finalisation hook with the EVENT spawn type and no spawn group data,
            // at the difficulty of the spawn position.
            EventHooks.finalizeMobSpawn(merc, level, difficulty, MobSpawnType.EVENT, null);

            MercSpawnArmorHelper.tryApplySpawnArmor(merc);

            // レベルに入れてから計上する
            boolean ok = level.addFreshEntity(merc);
            // A rejected addFreshEntity leaves the raid untouched: no UUID, no health, no count.
            if (!ok) {
                // スポーン失敗時は計上しない
                continue;
            }

            raid.raiders.add(merc.getUUID());
            // The pool only grows and each merc adds at least 1.0, so it is positive after the
            // first spawn and serves as the bar's full-health denominator.
            raid.bossMaxHealthPool += Math.max(1.0F, merc.getMaxHealth());
            spawned++;
        }

        return spawned;
    }

    /**
     * グループ中心の近くでメンバーのスポーン位置を探す：
     * - 範囲探索（±6）
     * - Y近い優先（hard）→無ければ近いY（soft）で妥協
     * - どうしても無ければnull → 呼び出し側でcenterフォールバック（セーフティ寄せはしない）
     */
    @Nullable
    private static BlockPos findNearbySpawnAround(ServerLevel level, BlockPos center, RandomSource rng, int preferY) {
        // Keeps the valid spot with the smallest height difference from preferY, in case no try
        // lands inside the hard band.
        BlockPos best = null;
        int bestDy = Integer.MAX_VALUE;

        // Example with preferY 64: a spot at 70 (dy 6) is taken at once, one at 85 (dy 21) is only
        // remembered.
        int hardBand = 12; // ここまでなら即採用
        int softBand = 26; // ここ以下なら途中で妥協

        for (int t = 0; t < GROUP_MEMBER_TRIES; t++) {
            int dx = rng.nextInt(GROUP_MEMBER_SPREAD_BLOCKS * 2 + 1) - GROUP_MEMBER_SPREAD_BLOCKS;
            int dz = rng.nextInt(GROUP_MEMBER_SPREAD_BLOCKS * 2 + 1) - GROUP_MEMBER_SPREAD_BLOCKS;

            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // Top of the column ignoring leaves, so the walk-down starts at the ground under a
            // canopy rather than on it.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BlockPos p = new BlockPos(x, y, z);
            BlockPos ok = firstGoodFromTop(level, p);
            // The spot must also be in an entity-ticking chunk, since a member can land up to 6
            // blocks outside the centre's chunk.
            if (ok == null || !level.isPositionEntityTicking(ok)) continue;

            // 全く別フロアはなるべく出さない
            int dy = Math.abs(ok.getY() - preferY);

            if (dy <= hardBand) return ok;

            // 次善：Yが一番近いものを覚えておく
            if (dy < bestDy) {
                bestDy = dy;
                best = ok;
            }

            // soft以内が見つかったら、早めに妥協して返す（無限に探さない）
            if (bestDy <= softBand && t >= GROUP_MEMBER_TRIES / 3) {
                // Compromise only from try index 6 onward and only if the best so far is within
                // 26: a dy of 20 found at try 2 is held, and returned at the first later try from
                // index 6 that gets past the validity check.
                return best;
            }
        }

        // 最後：二番手でもいいので返す（セーフティ寄せはしない）
        return best;
    }

    /**
     * Drops every UUID this level cannot resolve to a living entity, dead or not loaded alike; an
     * empty list ends the raid.
     */
    private static void tickActive(ServerLevel level, Tf2RaidInstance r) {
        Iterator<UUID> it = r.raiders.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive()) continue;
            it.remove();
        }

        // 全滅したら終了
        if (r.raiders.isEmpty()) {
            // tickLevel checks isFinished right after this call and removes the raid in the same
            // tick.
            r.state = Tf2RaidState.FINISHED;
            Tf2RaidsSavedData.get(level).setDirty();
        }
    }

    // =========================================================
    // 予定数計算（Friendly/Hostile）
    // =========================================================
    private static int computePlannedCount(ServerLevel level, Tf2RaidInstance r) {
        // Friendly raids roll a plain range; hostile raids scale with the defenders found near the
        // origin and then shrink by a random share.
        RandomSource rng = level.getRandom();
        ModCommonConfig.Raid cfg = ModCommonConfig.COMMON.spawning.raid;

        int friendlyMin = cfg.friendlyMin.get();
        int friendlyMax = cfg.friendlyMax.get();
        // A swapped config is straightened out: min 8 and max 3 become the range 3 to 8.
        if (friendlyMin > friendlyMax) {
            int t = friendlyMin;
            friendlyMin = friendlyMax;
            friendlyMax = t;
        }

        if (!r.hostile) {
            // No lower clamp here, so a friendly plan can be 0 when the config allows it.
            return Mth.nextInt(rng, friendlyMin, friendlyMax);
        }

        // Example: base 6, 3 defenders, 1.5 per defender gives extra floor(4.5) = 4 and total 10;
        // with reduceMax 0.3 and a reduce of 0.25 the result is floor(10 * 0.75) = 7.
        int base = Math.max(0, cfg.hostileBaseCount.get());
        int defenders = countDefendersNearOrigin(level, r);

        double perDef = Mth.clamp(cfg.hostileExtraPerDefender.get(), 0.0, 100.0);
        int extra = Mth.floor(defenders * perDef);

        int total = base + extra;

        float reduceMax = (float) Mth.clamp(cfg.hostileReduceMax.get(), 0.0, 1.0);
        float reduce = rng.nextFloat() * reduceMax;

        int finalCount = Mth.floor(total * (1.0f - reduce));
        // A hostile plan is at least 1, even when the base is 0 and nobody defends.
        return Math.max(1, finalCount);
    }

    /**
     * Counts living entities on the team opposite the attackers in a box 48 blocks out
     * horizontally and 64 vertically from the origin block, leaving out dispensers and
     * teleporters.
     */
    private static int countDefendersNearOrigin(ServerLevel level, Tf2RaidInstance raid) {
        Tf2Team defenders = opposite(raid.attackersTeam);
        // Attackers that are not RED or BLU give NONE here, so no defenders are counted.
        if (!defenders.isRedOrBlu()) return 0;

        int radius = DEFENDER_RADIUS_CHUNKS * 16;
        AABB box = new AABB(raid.origin).inflate(radius, 64, radius);

        // Dispenser / Teleporter を守備側にカウントしない
        List<LivingEntity> defendersList = level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                living -> {
                    if (!living.isAlive()) return false;
                    if (living instanceof AbstractDispenserEntity) return false;
                    if (living instanceof AbstractTeleporterEntity) return false;
                    return Tf2Teams.getTeam(living) == defenders;
                }
        );
        return defendersList.size();
    }

    // =========================================================
    // 候補チャンク・距離フィルタ
    // =========================================================
    private static List<ChunkPos> collectSpawnChunksInIntersection(ServerLevel level, ServerPlayer p, BlockPos origin, int raidRadiusChunks) {
        // Simulation distance is held between 2 and 10: a setting of 12 gives 10, a setting of 1
        // gives 2.
        int sim = Math.min(RAID_SPAWN_RADIUS_CHUNKS, Math.max(2, level.getServer().getPlayerList().getSimulationDistance()));

        ChunkPos oc = new ChunkPos(origin);
        ChunkPos pc = new ChunkPos(p.blockPosition());

        int oMinX = oc.x - raidRadiusChunks;
        int oMaxX = oc.x + raidRadiusChunks;
        int oMinZ = oc.z - raidRadiusChunks;
        int oMaxZ = oc.z + raidRadiusChunks;

        int pMinX = pc.x - sim;
        int pMaxX = pc.x + sim;
        int pMinZ = pc.z - sim;
        int pMaxZ = pc.z + sim;

        int minX = Math.max(oMinX, pMinX);
        int maxX = Math.min(oMaxX, pMaxX);
        int minZ = Math.max(oMinZ, pMinZ);
        int maxZ = Math.min(oMaxZ, pMaxZ);

        // The origin square and the player square do not overlap, for instance with the player far
        // from the origin; tickSpawning then waits.
        if (minX > maxX || minZ > maxZ) return List.of();

        ArrayList<ChunkPos> out = new ArrayList<>();
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // The chunk's centre column is used since the ticking check goes by chunk, so the
                // Y of 0 does not matter.
                int bx = (cx << 4) + 8;
                int bz = (cz << 4) + 8;
                BlockPos center = new BlockPos(bx, 0, bz);

                if (!level.isPositionEntityTicking(center)) continue;

                out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }

    /**
     * Keeps chunks whose larger axis distance from the origin chunk lies in the inclusive range,
     * in input order.
     */
    private static List<ChunkPos> filterCandidatesByChebDistance(List<ChunkPos> in, ChunkPos originChunk, int minCheb, int maxCheb) {
        ArrayList<ChunkPos> out = new ArrayList<>(in.size());
        for (ChunkPos cp : in) {
            int dx = Math.abs(cp.x - originChunk.x);
            int dz = Math.abs(cp.z - originChunk.z);
            int cheb = Math.max(dx, dz);
            if (cheb < minCheb) continue;
            if (cheb > maxCheb) continue;
            out.add(cp);
        }
        return out;
    }

    // =========================================================
    // 候補チャンクからの座標選定（chunk()を使わない）
    // =========================================================
    @Nullable
    private static BlockPos pickSpawnPosFromCandidates(ServerLevel level, List<ChunkPos> chunks, RandomSource rng, int preferY) {
        // Empty input gives null, which makes tickSpawning stop placing groups this tick.
        if (chunks.isEmpty()) return null;

        // 試行回数（きわどい地形でも見つけやすいよう多め）
        int tries = 120;

        // Same keep-the-closest-Y scheme as findNearbySpawnAround, with 120 tries, a band of 10
        // and a compromise band of 22.
        BlockPos best = null;
        int bestDy = Integer.MAX_VALUE;

        // Y近い優先の帯域（まずhardで即返し→softで妥協→最後は二番手）
        int hardBand = 10;
        int softBand = 22;

        for (int i = 0; i < tries; i++) {
            // Each try picks a random candidate chunk, then a random column inside it.
            ChunkPos cp = chunks.get(rng.nextInt(chunks.size()));
            int baseX = cp.x << 4;
            int baseZ = cp.z << 4;

            int x = baseX + rng.nextInt(16);
            int z = baseZ + rng.nextInt(16);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BlockPos p = new BlockPos(x, y, z);
            BlockPos ok = firstGoodFromTop(level, p);
            // No ticking check on the spot itself here; the candidate chunks were filtered for
            // entity ticking when collected.
            if (ok == null) continue;

            int dy = Math.abs(ok.getY() - preferY);

            // hard以内なら即採用（理想ケース）
            if (dy <= hardBand) return ok;

            // それ以外は “一番Y近い” を保持（遠地点スポーンを減らす）
            if (dy < bestDy) {
                bestDy = dy;
                best = ok;
            }

            // soft以内が見つかって、かつ試行の1/3以上試したら妥協
            if (best != null && bestDy <= softBand && i >= (tries / 3)) {
                // Compromise from try index 40 (120 / 3) onward once the best dy is within 22;
                // otherwise the closest spot seen is returned after all tries, or null if none was
                // valid.
                return best;
            }
        }

        // 最後：二番手を返す（セーフティ寄せはしない）
        return best;
    }

    /**
     * Checks the start position and then up to 10 blocks straight below it, 11 positions in all,
     * and returns the highest one that passes isGoodSpawn.
     */
    @Nullable
    private static BlockPos firstGoodFromTop(ServerLevel level, BlockPos p) {
        if (isGoodSpawn(level, p)) return p;
        for (int d = 1; d <= 10; d++) {
            BlockPos q = p.below(d);
            if (isGoodSpawn(level, q)) return q;
        }
        return null;
    }

    /**
     * A spot needs two stacked air blocks without fluid for the body and a full, solid, fluid-free
     * and non-hazardous block underneath.
     */
    private static boolean isGoodSpawn(ServerLevel level, BlockPos pos) {
        if (!isAirForSpawn(level, pos)) return false;
        if (!isAirForSpawn(level, pos.above())) return false;

        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        if (below.isAir()) return false;
        // A full collision cube is required, so slabs, stairs, fences and similar blocks are
        // rejected as footing.
        if (!below.isCollisionShapeFullBlock(level, belowPos)) return false;
        // Waterlogged footing is rejected even when its shape is a full cube.
        if (!below.getFluidState().isEmpty()) return false;

        if (!level.getFluidState(pos).isEmpty()) return false;
        if (!level.getFluidState(pos.above()).isEmpty()) return false;

        // Magma is a full solid cube and passes every earlier check, so this is what keeps mercs
        // off it.
        if (isDangerousBlock(below)) return false;
        if (isDangerousBlock(level.getBlockState(pos))) return false;

        return true;
    }

    /**
     * Air with no fluid state; any non-air block, including fire or bushes, fails here.
     */
    private static boolean isAirForSpawn(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        if (!st.isAir()) return false;
        return level.getFluidState(p).isEmpty();
    }

    /**
     * The blocks treated as harmful to stand on or in: magma, cactus, sweet berry bushes, both
     * fires and both campfires.
     */
    private static boolean isDangerousBlock(BlockState st) {
        if (st.is(Blocks.MAGMA_BLOCK)) return true;
        if (st.is(Blocks.CACTUS)) return true;
        if (st.is(Blocks.SWEET_BERRY_BUSH)) return true;
        if (st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE)) return true;
        if (st.is(Blocks.CAMPFIRE) || st.is(Blocks.SOUL_CAMPFIRE)) return true;
        return false;
    }

    /**
     * Stops at the first missing chunk; radius 3 means up to 49 checks. The shift floors negative
     * coordinates, so x = -1 falls in chunk -1.
     */
    private static boolean isOriginAreaLoaded(ServerLevel level, BlockPos origin, int radiusChunks) {
        int ocx = origin.getX() >> 4;
        int ocz = origin.getZ() >> 4;

        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                int cx = ocx + dx;
                int cz = ocz + dz;
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    /**
     * Called only when a raid runs out its lifetime; raids that end by being wiped out or losing
     * their target skip it.
     */
    private static void revealStragglersOnFinish(ServerLevel level, Tf2RaidInstance r) {
        // 60秒（20tick/秒）
        int dur = 20 * 60;

        for (UUID id : r.raiders) {
            Entity e = level.getEntity(id);
            if (!(e instanceof MercEntity m)) continue;
            if (!m.isAlive()) continue;

            // 未到着の残党だけ発光させる
            if (m.hasRaidMoveTarget() && !m.hasReachedRaidPosition()) {
                // Glowing for 1200 ticks at amplifier 0, not ambient, without particles, with its
                // icon shown.
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING, dur, 0, false, false, true));
            }
        }
    }

    /**
     * RED and BLU swap; any other team maps to NONE.
     */
    private static Tf2Team opposite(Tf2Team t) {
        return switch (t) {
            case RED -> Tf2Team.BLU;
            case BLU -> Tf2Team.RED;
            default -> Tf2Team.NONE;
        };
    }

    /**
     * Returns null when the team has no merc types, which makes the spawn attempt skip.
     */
    @Nullable
    private static EntityType<? extends MercEntity> pickMercTypeForRaid(RandomSource rng, Tf2Team team, boolean hostile) {
        if (!hostile) {
            return pickRandomMercTypeUniform(rng, team);
        }
        return pickRandomMercTypeWeightedHostile(rng, team);
    }

    @Nullable
    private static EntityType<? extends MercEntity> pickRandomMercTypeUniform(RandomSource rng, Tf2Team team) {
        List<EntityType<? extends MercEntity>> list = getMercTypesForTeam(team);
        if (list.isEmpty()) return null;
        return list.get(rng.nextInt(list.size()));
    }

    @Nullable
    private static EntityType<? extends MercEntity> pickRandomMercTypeWeightedHostile(RandomSource rng, Tf2Team team) {
        List<WeightedType> pool = getWeightedPoolForHostile(team);
        if (pool.isEmpty()) return null;

        // Negative weights count as 0, and a pool whose weights sum to 0 yields null.
        int total = 0;
        for (WeightedType wt : pool) total += Math.max(0, wt.weight);
        if (total <= 0) return null;

        // Example: heavy 2, scout 3, rest 0 gives total 5; rolls 0 to 1 pick the heavy, 2 to 4 the
        // scout, and zero-weight types are never chosen.
        int roll = rng.nextInt(total);
        int acc = 0;
        for (WeightedType wt : pool) {
            acc += Math.max(0, wt.weight);
            if (roll < acc) return wt.type;
        }
        return pool.get(pool.size() - 1).type;
    }

    /**
     * Pairs one merc entity type with its configured hostile spawn weight.
     */
    private record WeightedType(EntityType<? extends MercEntity> type, int weight) {}

    /**
     * Reads the nine configured weights, clamped to at least 0, and pairs them with the given
     * team's types in the same order for RED and BLU.
     */
    private static List<WeightedType> getWeightedPoolForHostile(Tf2Team team) {
        ModCommonConfig.HostileSpawnWeights w = ModCommonConfig.COMMON.spawning.raid.hostileSpawnWeights;

        int wScout = Math.max(0, w.scout.get());
        int wSoldier = Math.max(0, w.soldier.get());
        int wPyro = Math.max(0, w.pyro.get());
        int wDemoman = Math.max(0, w.demoman.get());
        int wHeavy = Math.max(0, w.heavy.get());
        int wEngineer = Math.max(0, w.engineer.get());
        int wSniper = Math.max(0, w.sniper.get());
        int wMedic = Math.max(0, w.medic.get());
        int wSpy = Math.max(0, w.spy.get());

        if (team == Tf2Team.RED) {
            return List.of(
                    new WeightedType(ModEntities.RED_HEAVY.get(), wHeavy),
                    new WeightedType(ModEntities.RED_SCOUT.get(), wScout),
                    new WeightedType(ModEntities.RED_ENGINEER.get(), wEngineer),
                    new WeightedType(ModEntities.RED_SNIPER.get(), wSniper),
                    new WeightedType(ModEntities.RED_SOLDIER.get(), wSoldier),
                    new WeightedType(ModEntities.RED_DEMOMAN.get(), wDemoman),
                    new WeightedType(ModEntities.RED_MEDIC.get(), wMedic),
                    new WeightedType(ModEntities.RED_PYRO.get(), wPyro),
                    new WeightedType(ModEntities.RED_SPY.get(), wSpy)
            );
        }
        if (team == Tf2Team.BLU) {
            return List.of(
                    new WeightedType(ModEntities.BLU_HEAVY.get(), wHeavy),
                    new WeightedType(ModEntities.BLU_SCOUT.get(), wScout),
                    new WeightedType(ModEntities.BLU_ENGINEER.get(), wEngineer),
                    new WeightedType(ModEntities.BLU_SNIPER.get(), wSniper),
                    new WeightedType(ModEntities.BLU_SOLDIER.get(), wSoldier),
                    new WeightedType(ModEntities.BLU_DEMOMAN.get(), wDemoman),
                    new WeightedType(ModEntities.BLU_MEDIC.get(), wMedic),
                    new WeightedType(ModEntities.BLU_PYRO.get(), wPyro),
                    new WeightedType(ModEntities.BLU_SPY.get(), wSpy)
            );
        }

        // Any other team gets no pool, so hostile picks for it return null.
        return List.of();
    }

    /**
     * The nine merc types of one team in a fixed order; uniform picks index into this list.
     */
    private static List<EntityType<? extends MercEntity>> getMercTypesForTeam(Tf2Team team) {
        if (team == Tf2Team.RED) {
            return List.of(
                    ModEntities.RED_HEAVY.get(),
                    ModEntities.RED_SCOUT.get(),
                    ModEntities.RED_ENGINEER.get(),
                    ModEntities.RED_SNIPER.get(),
                    ModEntities.RED_SOLDIER.get(),
                    ModEntities.RED_DEMOMAN.get(),
                    ModEntities.RED_MEDIC.get(),
                    ModEntities.RED_PYRO.get(),
                    ModEntities.RED_SPY.get()

            );
        }
        if (team == Tf2Team.BLU) {
            return List.of(
                    ModEntities.BLU_HEAVY.get(),
                    ModEntities.BLU_SCOUT.get(),
                    ModEntities.BLU_ENGINEER.get(),
                    ModEntities.BLU_SNIPER.get(),
                    ModEntities.BLU_SOLDIER.get(),
                    ModEntities.BLU_DEMOMAN.get(),
                    ModEntities.BLU_MEDIC.get(),
                    ModEntities.BLU_PYRO.get(),
                    ModEntities.BLU_SPY.get()

            );
        }
        return List.of();
    }

    // =========================
    // BossBar（見える人=targetPlayerIdのみ表示）
    // =========================

    private static final class HostileAgg {
        /**
         * Health summed over the living raiders of spawning and active raids, against the sum of
         * their max health pools.
         */
        double totalHp = 0.0;
        double totalMaxPool = 0.0;

        /**
         * Highest charge progress among the player's charging raids, shown while no raider exists
         * yet.
         */
        float chargeProgress = 0.0f;

        /**
         * Per-colour weight from each raid's plan, at least 1 each, used only to choose the bar
         * colour.
         */
        int redScore = 0;
        int bluScore = 0;

        /**
         * Living raider count shown in the bar title; set only for spawning or active raids.
         */
        int remainingAlive = 0;
        boolean anyActiveRaiders = false;

        void accept(ServerLevel level, Tf2RaidInstance r) {
            if (r.attackersTeam == Tf2Team.RED) redScore += Math.max(1, r.plannedCount);
            if (r.attackersTeam == Tf2Team.BLU) bluScore += Math.max(1, r.plannedCount);

            // Spawning raids count too, so the bar switches to health as soon as the first group
            // is in.
            if (r.state == Tf2RaidState.ACTIVE || r.state == Tf2RaidState.SPAWNING) {
                double hp = 0.0;
                for (UUID id : r.raiders) {
                    Entity e = level.getEntity(id);
                    if (e instanceof LivingEntity le && le.isAlive()) {
                        hp += le.getHealth();
                        remainingAlive++;
                    }
                }
                totalHp += hp;
                totalMaxPool += Math.max(0.0, r.bossMaxHealthPool);
                anyActiveRaiders = anyActiveRaiders || !r.raiders.isEmpty();
            } else if (r.state == Tf2RaidState.CHARGING) {
                int total = Math.max(1, r.chargeTicksTotal);
                int left = Math.max(0, r.chargeTicksLeft);
                // Example: 160 total and 40 left gives 1 - 0.25 = 0.75.
                float prog = 1.0f - (left / (float) total);
                chargeProgress = Math.max(chargeProgress, prog);
            }
        }

        /**
         * Needs a positive pool as well, so until a merc has spawned the bar keeps showing charge
         * progress.
         */
        boolean hasAnyActiveRaiders() {
            return anyActiveRaiders && totalMaxPool > 0.0;
        }

        /**
         * Purple when both teams attack this player, blue when only BLU does, red otherwise.
         */
        BossEvent.BossBarColor color() {
            if (redScore > 0 && bluScore > 0) return BossEvent.BossBarColor.PURPLE;
            if (bluScore > 0) return BossEvent.BossBarColor.BLUE;
            return BossEvent.BossBarColor.RED;
        }
    }

    private static void updatePlayerBars(ServerLevel level, Map<UUID, HostileAgg> agg) {
        // Bars for a level are created lazily and live only as long as the weak map keeps the
        // level.
        Map<UUID, ServerBossEvent> bars = BARS_BY_PLAYER.computeIfAbsent(level, l -> new HashMap<>());

        // 不要になったBarを消す
        Iterator<Map.Entry<UUID, ServerBossEvent>> it = bars.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ServerBossEvent> e = it.next();
            UUID playerId = e.getKey();

            // そのplayerに紐づくRaidが無い -> Barを消す
            if (!agg.containsKey(playerId)) {
                // Viewers are removed before the entry goes, so the bar disappears from the
                // player's screen.
                e.getValue().removeAllPlayers();
                it.remove();
            }
        }

        // 各playerBarを更新
        for (Map.Entry<UUID, HostileAgg> e : agg.entrySet()) {
            UUID playerId = e.getKey();
            HostileAgg a = e.getValue();

            ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
            if (p == null) {
                // プレイヤーが居なければ表示しない
                continue;
            }

            // Colour is worked out every tick so a second attacking team turns the existing bar
            // purple.
            BossEvent.BossBarColor color = a.color();

            ServerBossEvent bar = bars.get(playerId);

            // 分数表記ではなく、ただの残り体数を表示する
            // （チャージ中も「0」から始まり、バーの伸びで雰囲気を出す）
            int remaining = a.remainingAlive;

            // 文言はlangファイル側で定義
            Component title = Component.translatable("bossbar.tf2_mobs.mercenary_raid", String.valueOf(remaining));

            // A new bar starts at progress 0 and gets its real value further down in this same
            // call.
            if (bar == null) {
                bar = new ServerBossEvent(title, color, BossEvent.BossBarOverlay.PROGRESS);
                bar.setVisible(true);
                bar.setProgress(0.0f);
                bars.put(playerId, bar);
            } else {
                bar.setName(title);
                // setColor is called only on a change, so an unchanged bar is not updated.
                if (bar.getColor() != color) bar.setColor(color);
            }

            // このplayerだけに追加（世界共有しない）
            attachViewer(bar, p);

            // 進捗更新
            if (a.hasAnyActiveRaiders()) {
                // Example: 30 health left out of a pool of 120 gives 0.25; healing above the
                // spawn-time maximum is clamped to 1.
                float prog = (a.totalMaxPool <= 0.0) ? 0.0f : (float) (a.totalHp / a.totalMaxPool);
                bar.setProgress(Mth.clamp(prog, 0.0f, 1.0f));
            } else {
                bar.setProgress(Mth.clamp(a.chargeProgress, 0.0f, 1.0f));
            }
        }
    }

    /**
     * Adds the player only if not already a viewer, so calling this every tick adds them once.
     */
    private static void attachViewer(ServerBossEvent bar, ServerPlayer p) {
        // 重複addを避けるため「含まれていなければadd」のみにする
        if (!bar.getPlayers().contains(p)) {
            bar.addPlayer(p);
        }
    }
}
