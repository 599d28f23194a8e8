/*
 * Holds one raid's mutable state as public fields and converts it to and from an NBT compound.
 * `save` writes every field under fixed keys. `load` rebuilds an instance from such a compound and
 * falls back to defaults for keys that may be absent: a random id, an expiry 3600 ticks after
 * creation, a zero boss pool, no spawn group and no around-origin spawning. `Tf2RaidsSavedData`
 * calls both methods to keep raids in a level's saved data.
 */
package com.pelmerio.tf2_mobs.common.raid;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class Tf2RaidInstance {
    public final UUID id;
    public UUID targetPlayerId;
    public BlockPos origin;
    public Tf2Team attackersTeam;
    public boolean hostile;

    /**
     * New raids begin in CHARGING; `load` overwrites this with the stored state.
     */
    public Tf2RaidState state = Tf2RaidState.CHARGING;

    public int chargeTicksLeft;
    public int chargeTicksTotal;

    public int plannedCount;
    public int spawnedCount;

    /**
     * Set of raider UUIDs, so adding the same id twice keeps one entry.
     */
    public final Set<UUID> raiders = new HashSet<>();

    public long createdGameTime;
    public long expireAtGameTime;

    public double bossMaxHealthPool;

    public boolean spawnAroundOrigin = false;

    /**
     * Null means no spawn group; `save` then writes no Group keys at all.
     */
    @Nullable public BlockPos spawnGroupPos;
    public int spawnGroupLeft;

    public Tf2RaidInstance(UUID id) {
        this.id = id;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", id);
        // `origin` and `attackersTeam` must be set before saving, because their members are read
        // here without a null check.
        t.putUUID("TargetPlayer", targetPlayerId);
        t.putInt("OriginX", origin.getX());
        t.putInt("OriginY", origin.getY());
        t.putInt("OriginZ", origin.getZ());
        t.putInt("AttackersTeam", attackersTeam.id);
        t.putBoolean("Hostile", hostile);
        // The state is stored as its ordinal, so the order of the `Tf2RaidState` constants is part
        // of the saved format.
        t.putInt("State", state.ordinal());
        t.putInt("ChargeLeft", chargeTicksLeft);
        t.putInt("ChargeTotal", chargeTicksTotal);
        t.putInt("PlannedCount", plannedCount);
        t.putInt("SpawnedCount", spawnedCount);
        t.putLong("CreatedTick", createdGameTime);
        t.putLong("ExpireTick", expireAtGameTime);
        t.putDouble("BossMaxPool", bossMaxHealthPool);

        // `load` detects a group by the presence of GroupX, so these four keys are written
        // together or not at all.
        if (spawnGroupPos != null) {
            t.putInt("GroupX", spawnGroupPos.getX());
            t.putInt("GroupY", spawnGroupPos.getY());
            t.putInt("GroupZ", spawnGroupPos.getZ());
            t.putInt("GroupLeft", spawnGroupLeft);
        }

        // Each raider is wrapped in its own compound under key U, which `load` reads back one by
        // one.
        ListTag lst = new ListTag();
        for (UUID u : raiders) {
            CompoundTag e = new CompoundTag();
            e.putUUID("U", u);
            lst.add(e);
        }
        t.put("Raiders", lst);
        t.putBoolean("SpawnAroundOrigin", spawnAroundOrigin);
        return t;
    }

    public static Tf2RaidInstance load(CompoundTag t) {
        // Read the ID; if it's missing, a random one is generated.
        UUID id = t.hasUUID("Id") ? t.getUUID("Id") : UUID.randomUUID();

        Tf2RaidInstance r = new Tf2RaidInstance(id);
        r.targetPlayerId = t.getUUID("TargetPlayer");
        r.origin = new BlockPos(t.getInt("OriginX"), t.getInt("OriginY"), t.getInt("OriginZ"));
        r.attackersTeam = Tf2Team.fromId(t.getInt("AttackersTeam"));
        r.hostile = t.getBoolean("Hostile");

        // Clamp the stored ordinal so an out-of-range value can't cause an index crash
        int s = t.getInt("State");
        Tf2RaidState[] vals = Tf2RaidState.values();
        // With four states, a stored 7 becomes 3 (FINISHED) and a stored -2 becomes 0 (CHARGING).
        s = Mth.clamp(s, 0, vals.length - 1);
        r.state = vals[s];

        r.chargeTicksLeft = t.getInt("ChargeLeft");
        r.chargeTicksTotal = t.getInt("ChargeTotal");
        r.plannedCount = t.getInt("PlannedCount");
        r.spawnedCount = t.getInt("SpawnedCount");
        r.createdGameTime = t.getLong("CreatedTick");

        // For example, a raid created at tick 1000 with no stored expiry gets 4600.
        r.expireAtGameTime = t.contains("ExpireTick") ? t.getLong("ExpireTick") : r.createdGameTime + 3600L;
        r.bossMaxHealthPool = t.contains("BossMaxPool") ? t.getDouble("BossMaxPool") : 0.0;

        if (t.contains("GroupX")) {
            r.spawnGroupPos = new BlockPos(t.getInt("GroupX"), t.getInt("GroupY"), t.getInt("GroupZ"));
            r.spawnGroupLeft = t.getInt("GroupLeft");
        } else {
            r.spawnGroupPos = null;
            r.spawnGroupLeft = 0;
        }

        r.raiders.clear();
        // Type 9 is an NBT list and type 10 an NBT compound, so only a list of compounds is read.
        if (t.contains("Raiders", 9)) {
            ListTag lst = t.getList("Raiders", 10);
            for (int i = 0; i < lst.size(); i++) {
                CompoundTag e = lst.getCompound(i);
                // Entries without a U key are skipped rather than failing the whole load.
                if (e.hasUUID("U")) r.raiders.add(e.getUUID("U"));
            }
        }
        r.spawnAroundOrigin = t.contains("SpawnAroundOrigin") && t.getBoolean("SpawnAroundOrigin");
        return r;
    }

    public boolean isFinished() {
        return state == Tf2RaidState.FINISHED;
    }
}
