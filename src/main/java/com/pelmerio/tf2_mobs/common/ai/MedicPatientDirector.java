/*
 * Keeps, for each server level, a record of which medic is assigned to which patient, so that
 * medics can avoid patients another medic already holds. Each pick method first runs tickCleanup,
 * then scans allies inside medic.medicTriageScanRadius(), filters them, ranks them with
 * Candidate.betterThan, and records the winner through retain. Three maps share state:
 * medicToPatient and patientToMedics are two views of the same assignments, and medicToTtl holds
 * each assignment's remaining lifetime. An assignment survives only while the medic keeps calling
 * retain or a pick method before its TTL runs out.
 */
package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class MedicPatientDirector {
    /**
     * Keys are held weakly, so a level's director can be dropped once the level is no longer
     * strongly referenced elsewhere.
     */
    private static final WeakHashMap<ServerLevel, MedicPatientDirector> BY_LEVEL = new WeakHashMap<>();
    /**
     * Number of cleanup passes an assignment survives without a new retain. Trace: retain sets 5,
     * then passes lower it to 4, 3, 2 and 1, and the fifth pass removes it. With passes at least
     * 20 ticks apart, a reservation lapses no sooner than about 100 game ticks after the last
     * retain.
     */
    private static final int ASSIGN_TTL = 5;
    /**
     * Minimum number of game ticks between two cleanup passes.
     */
    private static final int TICK_CLEAN_INTERVAL = 20;

    /**
     * Возвращает director, привязанный к уровню сервера.
     * Один MedicPatientDirector на ServerLevel кэшируется через WeakHashMap.
     */
    public static MedicPatientDirector get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new MedicPatientDirector());
    }

    /**
     * -1 means no pass has run yet, so the first call always cleans.
     */
    private long lastCleanTick = -1L;
    /**
     * Invariant: medic M maps to patient P here exactly when M is in P's set in patientToMedics,
     * and every mapped medic also has a TTL entry.
     */
    private final Int2IntMap medicToPatient = new Int2IntOpenHashMap();
    private final Int2IntMap medicToTtl = new Int2IntOpenHashMap();
    private final Int2ObjectMap<IntSet> patientToMedics = new Int2ObjectOpenHashMap<>();

    private MedicPatientDirector() {}

    /**
     * Очищает устаревшие записи назначений между пациентами и медиками.
     * Раз в TICK_CLEAN_INTERVAL тиков уменьшает TTL назначений, убирает истёкшие
     * и записи для пациентов, которых больше нет или которые мертвы.
     */
    public void tickCleanup(ServerLevel level) {
        long now = level.getGameTime();
        // Throttle. If the last pass ran at tick 100, a call at 115 returns at once and a call at
        // 120 runs.
        if (lastCleanTick >= 0L && (now - lastCleanTick) < TICK_CLEAN_INTERVAL) return;
        lastCleanTick = now;

        // First pass ages every assignment. A medic with no TTL entry reads as 0, becomes -1, and
        // is removed right away.
        IntIterator it1 = medicToPatient.keySet().iterator();
        while (it1.hasNext()) {
            int mid = it1.nextInt();
            int ttl = medicToTtl.getOrDefault(mid, 0) - 1;
            if (ttl <= 0) {
                int pid = medicToPatient.getOrDefault(mid, -1);
                // Removing through the iterator keeps the key-set walk valid while the map
                // shrinks.
                it1.remove();
                medicToTtl.remove(mid);
                if (pid >= 0) {
                    IntSet set = patientToMedics.get(pid);
                    if (set != null) {
                        set.remove(mid);
                        if (set.isEmpty()) patientToMedics.remove(pid);
                    }
                }
            } else {
                medicToTtl.put(mid, ttl);
            }
        }

        // Second pass drops each patient whose id no longer resolves to a living LivingEntity, and
        // it unassigns every medic pointing at that patient whatever its TTL.
        ObjectIterator<Int2ObjectMap.Entry<IntSet>> pit = patientToMedics.int2ObjectEntrySet().iterator();
        while (pit.hasNext()) {
            Int2ObjectMap.Entry<IntSet> e = pit.next();
            int pid = e.getIntKey();
            Entity ent = level.getEntity(pid);
            if (ent instanceof LivingEntity living && living.isAlive()) continue;
            IntSet set = e.getValue();
            if (set != null) {
                IntIterator mit = set.iterator();
                while (mit.hasNext()) {
                    int mid = mit.nextInt();
                    medicToPatient.remove(mid);
                    medicToTtl.remove(mid);
                }
            }
            pit.remove();
        }
    }

    /**
     * Снимает назначение пациента с медика:
     * удаляет запись из medic->patient мапа и из patient->medics набора.
     */
    public void release(ServerLevel level, int medicId) {
        // -1 stands for "no patient", so a negative stored id is treated as unassigned, and only
        // the medic-side entries are cleared.
        int pid = medicToPatient.getOrDefault(medicId, -1);
        if (pid < 0) {
            medicToPatient.remove(medicId);
            medicToTtl.remove(medicId);
            return;
        }
        medicToPatient.remove(medicId);
        medicToTtl.remove(medicId);
        IntSet set = patientToMedics.get(pid);
        if (set != null) {
            set.remove(medicId);
            if (set.isEmpty()) patientToMedics.remove(pid);
        }
    }

    /**
     * Продлевает назначение пары medic->patient:
     * записывает медика в оба индекса и обновляет TTL = ASSIGN_TTL.
     * Отрицательный patientId снимает назначение.
     */
    public void retain(ServerLevel level, int medicId, int patientId) {
        // A negative patient id acts as a request to release.
        if (patientId < 0) { release(level, medicId); return; }
        int prev = medicToPatient.getOrDefault(medicId, -1);
        // The indexes are only rewired when the patient changes. Retaining the same patient again
        // just refreshes the TTL below.
        if (prev != patientId) {
            if (prev >= 0) {
                IntSet prevSet = patientToMedics.get(prev);
                if (prevSet != null) {
                    prevSet.remove(medicId);
                    if (prevSet.isEmpty()) patientToMedics.remove(prev);
                }
            }
            medicToPatient.put(medicId, patientId);
            patientToMedics.computeIfAbsent(patientId, p -> new IntOpenHashSet()).add(medicId);
        }
        medicToTtl.put(medicId, ASSIGN_TTL);
    }

    /**
     * Prefers an injured non-medic; otherwise picks an injured medic, or falls back to the nearest
     * healthy ally as an anchor. Returns -1 off the server, with no allies in range, or when every
     * ally is filtered out. Example with threshold 0.5: a non-medic at 0.3 and a medic at 0.2 give
     * the non-medic, because the medic is skipped.
     */
    public int pickPatientOrAnchor(AbstractMedicEntity medic, float hpThresholdFraction) {
        if (!(medic.level() instanceof ServerLevel level)) return -1;
        tickCleanup(level);
        int myId = medic.getId();
        AABB box = medic.getBoundingBox().inflate(medic.medicTriageScanRadius());
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, box,
            e -> e != null && e.isAlive() && e != medic && medic.isAlliedTo(e)
                && medic.isHealableAlly(e));
        if (allies.isEmpty()) return -1;

        // Computed before the loop so that injured medics are only considered when no eligible
        // injured non-medic exists.
        boolean hasNeedfulNonMedic = allies.stream().anyMatch(e ->
            !isMedicPatient(e)
                && normalizedHpFraction(e) < hpThresholdFraction
                && !isReservedByOther(myId, e.getId())
                && !isPatientActivelyHealed(level, medic, e));

        Candidate bestNeedful = null;
        Candidate bestAnchor = null;

        for (LivingEntity e : allies) {
            float hpFrac = normalizedHpFraction(e);
            if (isPatientActivelyHealed(level, medic, e)) continue;

            int pid = e.getId();
            double dist = medic.distanceTo(e);
            // A medic ally is skipped when an eligible injured non-medic exists, when the medic is
            // at or above the threshold, or when that medic is healing the requester.
            boolean found = isMedicPatient(e) && (hasNeedfulNonMedic || hpFrac >= hpThresholdFraction || isMutualHealingMedic(medic, e));
            if (found) continue;
            Candidate cand = new Candidate(e, pid, hpFrac, dist);
            if (hpFrac < hpThresholdFraction) {
                if (bestNeedful == null || cand.betterThan(bestNeedful)) bestNeedful = cand;
            } else if (bestAnchor == null || cand.dist < bestAnchor.dist) {
                bestAnchor = cand;
            }
        }

        Candidate chosen = bestNeedful != null ? bestNeedful : bestAnchor;
        if (chosen == null) return -1;

        retain(level, myId, chosen.patientId);
        return chosen.patientId;
    }

    /**
     * Considers only injured non-medics that are neither reserved by another medic nor being
     * actively healed, and the lowest health fraction wins. On -1, any existing assignment is left
     * as it was.
     */
    public int pickPatientFor(AbstractMedicEntity medic, float hpThresholdFraction) {
        if (!(medic.level() instanceof ServerLevel level)) return -1;
        tickCleanup(level);
        int myId = medic.getId();
        AABB box = medic.getBoundingBox().inflate(medic.medicTriageScanRadius());
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, box,
            e -> e != null && e.isAlive() && e != medic && medic.isAlliedTo(e)
                && medic.isHealableAlly(e));
        if (allies.isEmpty()) return -1;

        Candidate best = null;
        for (LivingEntity e : allies) {
            float hpFrac = normalizedHpFraction(e);
            if (hpFrac >= hpThresholdFraction) continue;
            if (isMedicPatient(e)) continue;
            int pid = e.getId();
            if (isReservedByOther(myId, pid)) continue;
            if (isPatientActivelyHealed(level, medic, e)) continue;
            double dist = medic.distanceTo(e);
            Candidate cand = new Candidate(e, pid, hpFrac, dist);
            if (best == null || cand.betterThan(best)) best = cand;
        }
        if (best == null) return -1;
        retain(level, myId, best.patientId);
        return best.patientId;
    }

    /**
     * An entry only counts while its TTL is positive, and the requester's own entry is ignored, so
     * a medic never blocks itself.
     */
    public boolean isReservedByOther(int requesterMedicId, int patientId) {
        IntSet set = patientToMedics.get(patientId);
        if (set == null || set.isEmpty()) return false;
        IntIterator it = set.iterator();
        while (it.hasNext()) {
            int mid = it.nextInt();
            if (mid == requesterMedicId) continue;
            int ttl = medicToTtl.getOrDefault(mid, 0);
            if (ttl > 0) return true;
        }
        return false;
    }

    /**
     * Counterpart of pickPatientFor for injured medic allies. A medic that is healing the
     * requester is excluded, so the two medics are not assigned to each other. An empty ally list
     * simply yields -1.
     */
    public int pickMedicFallbackFor(AbstractMedicEntity medic, float hpThresholdFraction) {
        if (!(medic.level() instanceof ServerLevel level)) return -1;
        tickCleanup(level);
        int myId = medic.getId();
        AABB box = medic.getBoundingBox().inflate(medic.medicTriageScanRadius());
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, box,
            e -> e != null && e.isAlive() && e != medic && medic.isAlliedTo(e)
                && medic.isHealableAlly(e));
        Candidate best = null;
        for (LivingEntity e : allies) {
            if (!isMedicPatient(e)) continue;
            float hpFrac = normalizedHpFraction(e);
            if (hpFrac >= hpThresholdFraction) continue;
            if (isMutualHealingMedic(medic, e)) continue;
            int pid = e.getId();
            if (isReservedByOther(myId, pid)) continue;
            if (isPatientActivelyHealed(level, medic, e)) continue;
            double dist = medic.distanceTo(e);
            Candidate cand = new Candidate(e, pid, hpFrac, dist);
            if (best == null || cand.betterThan(best)) best = cand;
        }
        if (best == null) return -1;
        retain(level, myId, best.patientId);
        return best.patientId;
    }

    /**
     * A MercEntity answers from its own healing flag. For any other candidate, it looks for
     * another allied medic whose active server heal target is the candidate. The requester is
     * excluded, so its own healing does not count.
     */
    public boolean isPatientActivelyHealed(ServerLevel level, AbstractMedicEntity requester, LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive()) return false;
        if (candidate instanceof MercEntity merc) return merc.isBeingHealed();
        AABB box = candidate.getBoundingBox().inflate(8.0D);
        List<AbstractMedicEntity> nearMedics = level.getEntitiesOfClass(AbstractMedicEntity.class, box,
            e -> e != null && e.isAlive() && e != requester && requester.isAlliedTo(e));
        int candId = candidate.getId();
        for (AbstractMedicEntity medic : nearMedics) {
            if (!medic.isHealingActiveServer()) continue;
            if (medic.getHealTargetIdServer() != candId) continue;
            // The 8-block box is only a coarse query; the 5.8 distance and the line-of-sight check
            // decide.
            if (medic.distanceTo(candidate) <= 5.8D && medic.hasLineOfSight(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any AbstractMedicEntity counts as a medic here, whatever it is doing.
     */
    private boolean isMedicPatient(LivingEntity entity) {
        return entity instanceof AbstractMedicEntity;
    }

    /**
     * Проверяет, лечит ли кандидат-медик самого запрашивающего медика
     * (candidate.getHealTargetIdServer() == requester.getId()).
     */
    private boolean isMutualHealingMedic(AbstractMedicEntity requester, LivingEntity candidate) {
        if (candidate instanceof AbstractMedicEntity candidateMedic) {
            return candidateMedic.getHealTargetIdServer() == requester.getId();
        }
        return false;
    }

    /**
     * Max health is floored at 1 to avoid dividing by zero or a negative number. Example: 6 of 20
     * gives 0.3, while 3 health with max 0 gives 3.0, which is above any threshold of 1 or less.
     */
    private float normalizedHpFraction(LivingEntity entity) {
        float maxHealth = Math.max(1.0F, entity.getMaxHealth());
        return entity.getHealth() / maxHealth;
    }

    /**
     * Snapshot of one ally's ranking data, taken during a single scan.
     */
    private static final class Candidate {
        private final LivingEntity entity;
        private final int patientId;
        private final float hpFraction;
        private final double dist;

        private Candidate(LivingEntity entity, int patientId, float hpFraction, double dist) {
            this.entity = entity;
            this.patientId = patientId;
            this.hpFraction = hpFraction;
            this.dist = dist;
        }

        /**
         * Ordering: lower health fraction first, then shorter distance, then lower entity id, so
         * ties resolve the same way every time. Example: two allies at 0.3, at distances 10 and 4,
         * give the one at 4.
         */
        private boolean betterThan(Candidate other) {
            if (this.hpFraction < other.hpFraction) return true;
            if (this.hpFraction > other.hpFraction) return false;
            if (this.dist < other.dist) return true;
            if (this.dist > other.dist) return false;
            return this.patientId < other.patientId;
        }
    }
}
