/*
 * Keeps, for each server level, one queue per owner UUID of weak references to that owner's placed
 * sticky bombs in placement order, so callers can count, cap, detonate or discard them. Managers
 * are created lazily by get and keyed weakly by level. Entries whose bomb was collected, died or
 * was removed are pruned lazily by the operations that touch a queue, and an owner's queue is
 * dropped once empty. Detonate-all and discard-all fall back to scanning every loaded entity in
 * the level when the queue yields no live bombs.
 */
package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Registry per-owner per-dimension delle sticky piazzate.
 *
 * - Gestisce il limite di sticky per owner.
 * 
 * - Supporta detonate e discard su richiesta.
 */
public final class StickyManager {

  /**
   * Weak keys let an unloaded level's manager be collected; the map has no synchronization of its
   * own.
   */
  private static final Map<ServerLevel, StickyManager> INSTANCES = new WeakHashMap<>();

  public static StickyManager get(ServerLevel level) {
    return INSTANCES.computeIfAbsent(level, l -> new StickyManager());
  }

  /**
   * Weak references keep the registry from holding bombs alive; the deque head is the oldest
   * placement, which enforceLimit relies on.
   */
  private final Map<UUID, ArrayDeque<WeakReference<StickyBombEntity>>> byOwner = new HashMap<>();

  private StickyManager() {}

  public void register(StickyBombEntity sticky) {
    // Client-side bombs and bombs without an owner are never tracked.
    if (!(sticky.level() instanceof ServerLevel)) return;
    UUID owner = ownerUuidOf(sticky);
    if (owner == null) return;

    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.computeIfAbsent(owner, u -> new ArrayDeque<>());
    // Pruning before appending stops stale references from piling up in a queue that is only ever
    // added to.
    pruneDead(q);
    q.addLast(new WeakReference<>(sticky));
  }

  public void unregister(StickyBombEntity sticky) {
    UUID owner = ownerUuidOf(sticky);
    if (owner == null) return;

    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.get(owner);
    if (q == null) return;

    // Besides the given bomb, the same pass sweeps out every stale entry.
    q.removeIf(ref -> {
      StickyBombEntity e = ref.get();
      return e == null || e == sticky || !e.isAlive() || e.isRemoved();
    });

    if (q.isEmpty()) byOwner.remove(owner);
  }

  public int getCount(UUID owner) {
    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.get(owner);
    if (q == null) return 0;

    pruneDead(q);
    if (q.isEmpty()) {
      byOwner.remove(owner);
      return 0;
    }
    return q.size();
  }

  /**
   * Richiede detonazione di tutte le sticky dell'owner.
   * 
   * Se l'owner è un MercEntity, riproduce il suono di detonazione.
   */
  public void tryRequestDetonateAll(ServerLevel level, UUID owner) {
    // The sound plays only when the UUID resolves to a loaded MercEntity in this level; detonation
    // happens either way.
    if (level.getEntity(owner) instanceof MercEntity e) {
      level.playSound(
          null,
          e.blockPosition(),
          ModSounds.STICKY_DETONATE.get(),
          SoundSource.NEUTRAL,
          0.6f,
          1.0f
      );
    }

    detonateAll(level, owner);
  }

  /**
   * Detona tutte le sticky live dell'owner.
   */
  public void detonateAll(ServerLevel level, UUID owner) {
    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.get(owner);

    List<StickyBombEntity> live = (q != null) ? liveList(q) : Collections.emptyList();

    // Fallback: cerca le sticky caricate nel mondo se la registry non ne conosce
    if (live.isEmpty()) {
      // The fallback also runs when a queue exists but holds only stale entries.
      live = findLoadedStickies(level, owner);
    }

    for (StickyBombEntity s : live) {
      if (s.isAlive() && !s.isRemoved()) s.triggerDetonate();
    }

    if (q != null) {
      // Pruning afterwards drops bombs the detonation already removed; ones still alive stay
      // queued.
      pruneDead(q);
      if (q.isEmpty()) byOwner.remove(owner);
    }
  }

  /**
   * Oltre il limite detona le sticky più vecchie già armate; quelle non armate vanno in fondo alla coda.
   */
  public void enforceLimit(UUID owner, int max) {
    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.get(owner);
    if (q == null) return;

    pruneDead(q);
    if (q.size() <= max) return;

    // Without this bound, a queue of only unarmed bombs would rotate forever. Example: size 5, max
    // 3, all unarmed gives 9 iterations, then the loop stops with 5 still queued.
    int safeGuard = q.size() + 4;

    while (q.size() > max && safeGuard-- > 0) {
      WeakReference<StickyBombEntity> ref = q.peekFirst();
      if (ref == null) break;

      StickyBombEntity s = ref.get();
      if (s == null || !s.isAlive() || s.isRemoved()) {
        q.pollFirst();
        continue;
      }

      // Armed bombs leave the queue and detonate oldest first; an unarmed one moves to the tail so
      // the next oldest is tried.
      if (s.isArmed()) {
        q.pollFirst();
        s.triggerDetonate();
      } else {
        q.pollFirst();
        q.addLast(ref);
      }
    }

    pruneDead(q);
    if (q.isEmpty()) byOwner.remove(owner);
  }

  /**
   * Scarta (discard) tutte le sticky dell'owner — senza esplosione.
   */
  public void discardAll(ServerLevel level, UUID owner) {
    ArrayDeque<WeakReference<StickyBombEntity>> q = byOwner.get(owner);

    List<StickyBombEntity> live = (q != null) ? liveList(q) : Collections.emptyList();

    // Fallback: cerca le sticky caricate nel mondo se la registry non ne conosce
    if (live.isEmpty()) {
      // The fallback also runs when the queue exists but holds only stale entries.
      live = findLoadedStickies(level, owner);
    }

    for (StickyBombEntity s : live) {
      if (s.isAlive() && !s.isRemoved()) {
        // Discarding removes the bomb without triggering its detonation.
        s.discard();
      }
    }

    if (q != null) {
      pruneDead(q);
      if (q.isEmpty()) byOwner.remove(owner);
    }
  }

  private static List<StickyBombEntity> findLoadedStickies(ServerLevel level, UUID owner) {
    List<StickyBombEntity> out = new ArrayList<>();

    // Walks every entity in the level, so the cost grows with the level's entity count.
    for (Entity e : level.getAllEntities()) {
      if (!(e instanceof StickyBombEntity s)) continue;
      if (!s.isAlive() || s.isRemoved()) continue;

      Entity o = s.getOwner();
      // Bombs whose owner cannot be resolved are skipped.
      if (o == null || !owner.equals(o.getUUID())) continue;

      out.add(s);
    }
    return out;
  }

  private static UUID ownerUuidOf(StickyBombEntity sticky) {
    Entity owner = sticky.getOwner();
    return (owner != null) ? owner.getUUID() : null;
  }

  private static void pruneDead(ArrayDeque<WeakReference<StickyBombEntity>> q) {
    q.removeIf(ref -> {
      StickyBombEntity s = ref.get();
      return s == null || !s.isAlive() || s.isRemoved();
    });
  }

  /**
   * The snapshot lets callers detonate or discard bombs without changing the deque while iterating
   * over it.
   */
  private static List<StickyBombEntity> liveList(ArrayDeque<WeakReference<StickyBombEntity>> q) {
    List<StickyBombEntity> out = new ArrayList<>(q.size());
    for (WeakReference<StickyBombEntity> ref : q) {
      StickyBombEntity s = ref.get();
      if (s != null && s.isAlive() && !s.isRemoved()) out.add(s);
    }
    return out;
  }
}
