package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.block.TeamCheckpointBlock;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Funzioni condivise per il pathing checkpointato dei Merc.
 *
 * <ul>
 *   <li>Cerco il primo checkpoint disponibile in ordine: {@code cp1 -> cp2 -> ... -> cp9}.</li>
 *   <li>Tra più checkpoint con lo stesso {@code INDEX} scelgo il più vicino, oppure a caso tra quelli
 *       la cui distanza differisce da quella del più vicino di al massimo 5 blocchi.</li>
 * </ul>
 */
public final class TeamCheckpointNavigator {

  /** Tolleranza: “vicino a 5 blocchi”. */
  public static final double RANDOM_DISTANCE_WINDOW = 5.0D;

  /** Range funzionale dei checkpoint. */
  public static final int MIN_INDEX = 1;  // cp1
  /**
   * Index range 1..9 inclusive; any index outside it finds no checkpoints.
   */
  public static final int MAX_INDEX = 9;  // cp9

  private TeamCheckpointNavigator() {}

  // -------------------------------------------------------------------------
  // Ricerca checkpoint
  // -------------------------------------------------------------------------

  /** {@code true} se esiste almeno un checkpoint registrato per quel team. */
  public static boolean hasAnyCheckpoint(ServerLevel level, Tf2Team team) {
    // Counts every registered position without checking the block is still a checkpoint of this
    // team, so it can be true while each index lookup is empty.
    return !findAll(level, team).isEmpty();
  }

  /**
   * Trova il primo indice disponibile in ordine crescente 1..9.
   *
   * @return 1..9 oppure {@code -1} se nessun checkpoint esiste.
   */
  public static int findFirstExistingIndex(ServerLevel level, Tf2Team team) {
    for (int i = MIN_INDEX; i <= MAX_INDEX; i++) {
      if (!findAllOfIndex(level, team, i).isEmpty()) return i;
    }
    return -1;
  }

  /**
   * Trova il prossimo indice disponibile strettamente maggiore di {@code currentIndexExclusive}.
   *
   * @return indice 1..9 oppure {@code -1} se non esistono più checkpoint.
   */
  public static int findNextExistingIndex(ServerLevel level, Tf2Team team, int currentIndexExclusive) {
    // Clamps the start at 1, so an index of 0 or -1 searches from cp1; a result of -1 means
    // nothing is left up to cp9.
    for (int i = Math.max(MIN_INDEX, currentIndexExclusive + 1); i <= MAX_INDEX; i++) {
      if (!findAllOfIndex(level, team, i).isEmpty()) return i;
    }
    return -1;
  }

  /** Restituisce tutti i checkpoint registrati per il team. */
  public static List<BlockPos> findAll(ServerLevel level, Tf2Team team) {
    return TeamCheckpointRegistry.getAll(level, team);
  }

  /**
   * Restituisce tutti i checkpoint che hanno esattamente l'indice richiesto {@code INDEX == index}.
   *
   * <p><b>Nota:</b> può essere più di uno.</p>
   */
  public static List<BlockPos> findAllOfIndex(ServerLevel level, Tf2Team team, int index) {
    // The registry lists candidate positions, but each block is rechecked, so broken or replaced
    // blocks and other teams' checkpoints are skipped.
    if (team == Tf2Team.NONE) return List.of();
    if (index < MIN_INDEX || index > MAX_INDEX) return List.of();

    List<BlockPos> result = new ArrayList<>();
    for (BlockPos pos : TeamCheckpointRegistry.getAll(level, team)) {
      BlockState state = level.getBlockState(pos);
      if (!(state.getBlock() instanceof TeamCheckpointBlock b)) continue;
      if (b.getTeam() != team) continue;
      if (state.getValue(TeamCheckpointBlock.INDEX) != index) continue;
      result.add(pos);
    }
    return result;
  }

  // -------------------------------------------------------------------------
  // Scelta checkpoint
  // -------------------------------------------------------------------------

  /**
   * Sceglie un checkpoint target per un dato indice.
   * 
   * Ciò che farà:
   * <ul>
   *   <li>calcola i checkpoint di quel {@code index}</li>
   *   <li>filtra gli {@code excluded}</li>
   *   <li>prende il più vicino</li>
   *   <li>se altri hanno una distanza entro {@link #RANDOM_DISTANCE_WINDOW} da quella del più vicino,
   *       sceglie a caso tra tutti questi</li>
   * </ul>
   *
   * @param excluded candidati esclusi temporaneamente (può essere null)
   * @return un {@link BlockPos} oppure {@code null} se non ce ne sono
   */
  @Nullable
  public static BlockPos chooseCheckpoint(
      ServerLevel level,
      Tf2Team team,
      int index,
      Vec3 from,
      RandomSource random,
      @Nullable Set<BlockPos> excluded
  ) {
    List<BlockPos> all = findAllOfIndex(level, team, index);
    if (all.isEmpty()) return null;

    List<BlockPos> filtered = new ArrayList<>();
    for (BlockPos pos : all) {
      if (excluded != null && excluded.contains(pos)) continue;
      filtered.add(pos);
    }
    if (filtered.isEmpty()) return null;

    // Ordina per distanza da from
    filtered.sort(Comparator.comparingDouble(pos -> distanceSq(from, pos)));

    // Distances are measured to the block center, so a mob standing on a checkpoint is about 0.5
    // blocks away, not 0.
    BlockPos best = filtered.get(0);
    double bestDist = Math.sqrt(distanceSq(from, best));

    // Raccoglie tutti i candidati entro 5 blocchi dal più vicino
    List<BlockPos> candidates = new ArrayList<>();
    candidates.add(best);

    for (int i = 1; i < filtered.size(); i++) {
      BlockPos pos = filtered.get(i);
      double dist = Math.sqrt(distanceSq(from, pos));
      // The list is sorted, so the first position more than 5 blocks farther than the best ends
      // the scan. For example, with distances 3, 7 and 9, only 3 and 7 are candidates.
      if (Math.abs(dist - bestDist) <= RANDOM_DISTANCE_WINDOW) {
        candidates.add(pos);
      } else {
        break;
      }
    }

    if (candidates.size() == 1) return candidates.get(0);
    // Picks uniformly among the candidates, so no weight is given to being closest.
    return candidates.get(random.nextInt(candidates.size()));
  }

  // -------------------------------------------------------------------------
  // Validazione
  // -------------------------------------------------------------------------

  /** Valida che la posizione sia ancora un checkpoint valido per team+index. */
  public static boolean isCheckpointStillValid(ServerLevel level, Tf2Team team, int index, @Nullable BlockPos pos) {
    if (pos == null) return false;
    BlockState state = level.getBlockState(pos);
    // Returns false for air or another block, so the caller can notice a checkpoint was broken or
    // changed.
    if (!(state.getBlock() instanceof TeamCheckpointBlock b)) return false;
    if (b.getTeam() != team) return false;
    return state.getValue(TeamCheckpointBlock.INDEX) == index;
  }

  // -------------------------------------------------------------------------
  // Arrivo
  // -------------------------------------------------------------------------

  /**
   * Regola di avanzamento: il mob è entro 1 blocco dal checkpoint su ogni asse.
   */
  public static boolean isReachedExactly(LivingEntity mob, BlockPos checkpointPos) {
    BlockPos mobPos = mob.blockPosition();

    // Compares block coordinates, so "within 1" means the mob's block is among the 27 blocks
    // centered on the checkpoint, including diagonals.
    return Math.abs(mobPos.getX() - checkpointPos.getX()) <= 1
        && Math.abs(mobPos.getY() - checkpointPos.getY()) <= 1
        && Math.abs(mobPos.getZ() - checkpointPos.getZ()) <= 1;
  }

  // -------------------------------------------------------------------------
  // Distance utils
  // -------------------------------------------------------------------------

  public static double distanceSq(Vec3 from, BlockPos pos) {
    // Measures to the block center by adding 0.5 on each axis; from (0,0,0) to block (1,0,0) that
    // gives 1.5²+0.5²+0.5² = 2.75.
    double dx = from.x - (pos.getX() + 0.5D);
    double dy = from.y - (pos.getY() + 0.5D);
    double dz = from.z - (pos.getZ() + 0.5D);
    return dx * dx + dy * dy + dz * dz;
  }

  public static double distanceSq(Entity entity, BlockPos pos) {
    return distanceSq(entity.position(), pos);
  }
}
