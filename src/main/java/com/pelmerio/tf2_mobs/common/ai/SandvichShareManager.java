/*
 * Pairs entities that ask for a sandvich with a nearby Merc that implements SandvichUser, using
 * per-level tables keyed by the caller's entity id. broadcastRequest or assignToHeavy records a
 * request with an expiry game time. The Merc polls getAssignedCaller and claims a request once
 * with tryLock. clear, clearAnyFor and clearForCaller drop requests, and markServed starts a busy
 * window during which the caller cannot request again. Most entry points do nothing on the client
 * side.
 */
package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SandvichUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Side-safe coordination for "share a sandvich" requests (per Level).
 * State is keyed per Level; entities are resolved via level.getEntity(id).
 */
public final class SandvichShareManager {

    /**
     * expiresAt is a game time after which the request is stale. locked records that a Merc has
     * already claimed the request through tryLock.
     */
    private static final class Req {
        final int callerId;
        int heavyId;
        long expiresAt;
        boolean locked;
        Req(int callerId, int heavyId, long expiresAt) {
            this.callerId = callerId; this.heavyId = heavyId; this.expiresAt = expiresAt; this.locked = false;
        }
    }

    // Per-level tables
    private static final Map<Level, Map<Integer, Req>> ACTIVE = new WeakHashMap<>(); // callerId -> assignment
    /**
     * The outer maps hold their Level keys weakly, so a level's tables can be collected once
     * nothing else references that Level.
     */
    private static final Map<Level, Map<Integer, Long>> BUSY  = new WeakHashMap<>(); // callerId -> cooldown-until gameTime

    /**
     * Creates the inner map on first use, so callers never get null. clearAnyFor reads ACTIVE
     * directly and creates nothing.
     */
    private static Map<Integer, Req> bucket(Level lvl) {
        return ACTIVE.computeIfAbsent(lvl, k -> new HashMap<>());
    }
    private static Map<Integer, Long> busy(Level lvl) {
        return BUSY.computeIfAbsent(lvl, k -> new HashMap<>());
    }

    /** Broadcast from a caller & assign the nearest Heavy (same team when the caller is a Merc). */
    public static void broadcastRequest(LivingEntity caller) {
        if (caller == null || caller.level().isClientSide) return;
        Level lvl = caller.level();
        long now = lvl.getGameTime();

        // Respect explicit busy window
        Long until = busy(lvl).get(caller.getId());
        if (until != null && now < until) return;

        Map<Integer, Req> map = bucket(lvl);
        Req existing = map.get(caller.getId());
        // A live request only has its expiry pushed to now + 60. It keeps its assigned Merc and
        // lock even if a nearer one has appeared. An expired request falls through and is
        // replaced.
        if (existing != null && now <= existing.expiresAt) {
            existing.expiresAt = now + 60; // refresh TTL (~3s)
            return;
        }

        // Candidates must be within 24 blocks, alive, a SandvichUser that is neither on cooldown
        // nor eating, and without a target. The team match applies only when the caller is itself
        // a Merc, so a non-Merc caller can be given a Merc of any team.
        List<MercEntity> heavies = lvl.getEntitiesOfClass(
                MercEntity.class,
                caller.getBoundingBox().inflate(24.0),
                e -> e.isAlive()
                        && e instanceof SandvichUser su
                        && !su.isSandvichOnCooldown()
                        && !su.isEatingSandvich()
                        && e.getTarget() == null
                        && (!(caller instanceof MercEntity me) || e.getTF2Team() == me.getTF2Team())
        );
        if (heavies.isEmpty()) return;

        // Squared distances are enough to rank candidates; on a tie the first one found is kept.
        MercEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (MercEntity h : heavies) {
            double d = h.distanceToSqr(caller);
            if (d < best) { best = d; nearest = h; }
        }
        if (nearest == null) return;

        map.put(caller.getId(), new Req(caller.getId(), nearest.getId(), now + 60));
    }

    public static LivingEntity getAssignedCaller(MercEntity heavy) {
        if (heavy.level().isClientSide) return null;
        long now = heavy.level().getGameTime();
        // Expired entries are pruned during the scan. The first live request for this Merc in
        // HashMap order wins, so when several callers point at the same Merc, which one is
        // returned is not fixed. The result is null once the caller id no longer resolves.
        Iterator<Map.Entry<Integer, Req>> it = bucket(heavy.level()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Req> e = it.next();
            Req r = e.getValue();
            if (now > r.expiresAt) { it.remove(); continue; }
            if (r.heavyId == heavy.getId()) {
                return (LivingEntity) heavy.level().getEntity(r.callerId);
            }
        }
        return null;
    }

    public static void assignToHeavy(LivingEntity caller, MercEntity heavy, int ttlTicks) {
        if (caller == null || heavy == null || caller.level().isClientSide) return;
        if (caller.level() != heavy.level()) return; // same level required

        Level lvl = caller.level();
        long now = lvl.getGameTime();

        Long until = busy(lvl).get(caller.getId());
        if (until != null && now < until) return;

        // This replaces any existing request for the caller, even a live or locked one. The TTL is
        // at least one tick, so ttlTicks = 0 expires at now + 1.
        bucket(lvl).put(caller.getId(), new Req(caller.getId(), heavy.getId(), now + Math.max(1, ttlTicks)));
    }

    public static void clearForCaller(LivingEntity caller) {
        if (caller == null || caller.level().isClientSide) return;
        bucket(caller.level()).remove(caller.getId());
    }

    public static boolean tryLock(MercEntity heavy, LivingEntity caller) {
        if (heavy.level().isClientSide || caller == null) return false;
        Req r = bucket(heavy.level()).get(caller.getId());
        if (r == null) return false;
        if (r.heavyId != heavy.getId()) return false;
        // Only the first claim succeeds; a repeat call or a different Merc gets false. Expiry is
        // not checked here.
        if (r.locked) return false;
        r.locked = true;
        return true;
    }

    public static void clear(MercEntity heavy, LivingEntity caller) {
        Map<Integer, Req> map = bucket(heavy.level());
        Req r = map.get(caller.getId());
        // The request is removed only while it is still assigned to this Merc, so a request
        // reassigned to another Merc survives.
        if (r != null && r.heavyId == heavy.getId()) {
            map.remove(caller.getId());
        }
    }

    /** Clear any request assigned to this heavy. */
    public static void clearAnyFor(MercEntity heavy) {
        Map<Integer, Req> byLevel = ACTIVE.get(heavy.level());
        if (byLevel == null) return;
        byLevel.values().removeIf(r -> r != null && r.heavyId == heavy.getId());
    }

    /** Apply the busy window for this caller. */
    public static void markServed(LivingEntity caller, int ticks) {
        if (caller == null || caller.level().isClientSide) return;
        long now = caller.level().getGameTime();
        Map<Integer, Long> busyMap = busy(caller.level());
        // Elapsed windows of all callers are pruned first, so the map holds only active windows.
        // The length is at least one tick.
        busyMap.values().removeIf(u -> now >= u);
        busyMap.put(caller.getId(), now + Math.max(1, ticks));
    }
}
