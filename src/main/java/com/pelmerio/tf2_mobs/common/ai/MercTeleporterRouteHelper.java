package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared teleporter routing logic for Mercs.
 * Handles teleporter search, route validation, route-following and failure cooldowns.
 */
public final class MercTeleporterRouteHelper {

    // Max direct distance where teleporter routing is worth checking.
    private static final double MAX_DESTINATION_DISTANCE = 64.0D;

    // Search radius around target for a valid exit teleporter.
    private static final double EXIT_SEARCH_RADIUS = 16.0D;

    // Search radius around Merc for entrance teleporters.
    private static final double ENTRANCE_SEARCH_RADIUS = 24.0D;

    // Minimum distance a route has to save versus walking directly.
    private static final double MIN_SAVING_BLOCKS = 2.0D;

    private MercTeleporterRouteHelper() {
    }

    /**
     * Finds the best usable teleporter route for the given target.
     * Does not move the Merc. Only returns a route if it is clearly better than walking directly.
     */
    @Nullable
    public static Route findRoute(MercEntity mob, BlockPos destFeet) {
        if (mob == null || destFeet == null) {
            return null;
        }

        if (!mob.canUseTeleporterRoutes()) {
            return null;
        }

        if (!(mob.level() instanceof ServerLevel level)) {
            return null;
        }

        Tf2Team mobTeam = Tf2Team.fromId(mob.getFactionId());
        if (mobTeam == Tf2Team.NONE) {
            return null;
        }

        Vec3 destCenter = Vec3.atCenterOf(destFeet);
        double directDistance = mob.position().distanceTo(destCenter);
        // Beyond 64 blocks no route is searched, so far targets always fall back to normal
        // pathing.
        if (directDistance > MAX_DESTINATION_DISTANCE) {
            return null;
        }

        AABB exitBox = new AABB(destFeet).inflate(EXIT_SEARCH_RADIUS);
        AABB entranceBox = mob.getBoundingBox().inflate(ENTRANCE_SEARCH_RADIUS);

        // Exits are gathered before entrances so a target with no usable exit nearby skips the
        // second entity query.
        List<AbstractTeleporterEntity> exits = level.getEntitiesOfClass(
                AbstractTeleporterEntity.class,
                exitBox,
                tele -> isValidExit(mobTeam, tele)
        );
        if (exits.isEmpty()) {
            return null;
        }

        List<AbstractTeleporterEntity> entrances = level.getEntitiesOfClass(
                AbstractTeleporterEntity.class,
                entranceBox,
                tele -> isValidEntrance(mobTeam, tele)
        );
        if (entrances.isEmpty()) {
            return null;
        }

        // Only the nearest entrance is kept, so the first pair wins a tie; exits are not ranked
        // and the route ends at whichever linked exit pairs with that entrance first.
        Route best = null;
        double bestEntranceDistance = Double.MAX_VALUE;

        for (AbstractTeleporterEntity exit : exits) {
            for (AbstractTeleporterEntity entrance : entrances) {
                if (!canLink(entrance, exit)) {
                    continue;
                }

                // Walking distance to the entrance is weighed against the straight-line distance
                // to the target; the exit-to-target leg is not counted.
                double entranceDistance = mob.distanceTo(entrance);

                // The entrance is only good if it saves enough distance versus walking direct.
                if (entranceDistance + MIN_SAVING_BLOCKS >= directDistance) {
                    // Example: with the target 20 blocks away, an entrance 17 blocks away passes
                    // (17 + 2 < 20) but one 18 blocks away is skipped (18 + 2 >= 20).
                    continue;
                }

                // Prefer nearest valid entrance. We only target one entrance per request.
                if (best == null || entranceDistance < bestEntranceDistance) {
                    // The positions are read once here, so entrancePos and exitPos hold where the
                    // teleporters stood when the route was found.
                    best = new Route(entrance, exit, entrance.blockPosition(), exit.blockPosition());
                    bestEntranceDistance = entranceDistance;
                }
            }
        }

        return best;
    }

    /**
     * Checks if an already assigned route is still valid for the current destination.
     */
    public static boolean isRouteStillValid(MercEntity mob, Route route, BlockPos destFeet) {
        if (mob == null || route == null || destFeet == null) {
            return false;
        }

        Tf2Team mobTeam = Tf2Team.fromId(mob.getFactionId());
        if (mobTeam == Tf2Team.NONE) {
            return false;
        }

        AbstractTeleporterEntity entrance = route.entrance();
        AbstractTeleporterEntity exit = route.exit();

        if (!isValidEntrance(mobTeam, entrance)) {
            return false;
        }
        if (!isValidExit(mobTeam, exit)) {
            return false;
        }
        if (!canLink(entrance, exit)) {
            return false;
        }

        // If Merc wandered too far from entrance, the route is no longer stable.
        if (!mob.getBoundingBox().inflate(ENTRANCE_SEARCH_RADIUS + 4.0D).intersects(entrance.getBoundingBox())) {
            return false;
        }

        // Exit has to still be near the intended destination.
        return new AABB(destFeet).inflate(EXIT_SEARCH_RADIUS).intersects(exit.getBoundingBox());
    }

    /**
     * True only when Merc is actually standing close to the entrance teleporter.
     * Checks horizontal distance and a small vertical tolerance.
     */
    public static boolean isStandingOnEntrance(MercEntity mob, Route route) {
        if (mob == null || route == null) {
            return false;
        }

        AbstractTeleporterEntity entrance = route.entrance();
        if (entrance == null || !entrance.isAlive()) {
            return false;
        }

        double dx = mob.getX() - entrance.getX();
        double dz = mob.getZ() - entrance.getZ();
        double dy = Math.abs(mob.getY() - entrance.getY());

        // Standing on the small teleporter footprint, not across the base.
        return (dx * dx + dz * dz) <= 0.65D * 0.65D && dy <= 1.25D;
    }

    /**
     * Treats the route as done when the Merc is near the exit and well away from the entrance.
     */
    public static boolean hasProbablyTeleported(MercEntity mob, Route route) {
        if (mob == null || route == null) {
            return false;
        }

        AbstractTeleporterEntity entrance = route.entrance();
        AbstractTeleporterEntity exit = route.exit();

        if (entrance == null || exit == null) {
            return false;
        }

        // Completion is guessed from position alone: within 6 blocks of the exit and over 8 from
        // the entrance, so an exit placed within about 2 blocks of the entrance is never seen as
        // reached.
        return mob.distanceToSqr(exit) <= 6.0D * 6.0D
                && mob.distanceToSqr(entrance) > 8.0D * 8.0D;
    }

    private static boolean isValidEntrance(Tf2Team team, AbstractTeleporterEntity tele) {
        if (tele == null) return false;
        if (!tele.isAlive()) return false;
        if (tele.isExitMode()) return false;
        if (tele.getBuildLevel() == 0) return false;
        if (tele.isSapperVisualActive()) return false;
        // Unlike exits, entrances must also report visual state 2 and have free standing room.
        if (tele.getVisualState() != 2) return false;
        if (Tf2Team.fromId(tele.getFactionId()) != team) return false;
        // Clearance is checked only for entrances, since the Merc has to step onto and stand in
        // that spot.
        return hasEnoughStandingClearance(tele);
    }

    /**
     * An entrance is only usable if its block and the one above have no collision.
     */
    private static boolean hasEnoughStandingClearance(AbstractTeleporterEntity tele) {
        var level = tele.level();
        BlockPos base = tele.blockPosition();

        return !hasBlockingCollision(level, base)
                && !hasBlockingCollision(level, base.above());
    }

    private static boolean hasBlockingCollision(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any non-empty collision shape counts as blocking, including partial shapes such as
        // slabs.
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean isValidExit(Tf2Team team, AbstractTeleporterEntity tele) {
        if (tele == null) return false;
        if (!tele.isAlive()) return false;
        if (!tele.isExitMode()) return false;
        if (tele.getBuildLevel() == 0) return false;
        if (tele.isSapperVisualActive()) return false;
        return Tf2Team.fromId(tele.getFactionId()) == team;
    }

    private static boolean canLink(AbstractTeleporterEntity entrance, AbstractTeleporterEntity exit) {
        if (entrance == null || exit == null) return false;
        if (entrance.isExitMode()) return false;
        if (!exit.isExitMode()) return false;

        // Entrance and exit must share the same link id.
        if (entrance.getLinkId() != exit.getLinkId()) return false;

        return Tf2Team.fromId(entrance.getFactionId()) == Tf2Team.fromId(exit.getFactionId());
    }

    /**
     * Small runtime navigation helper for behaviours that want to follow an already-found route.
     * It keeps route recheck cooldowns and teleporter-wait behaviour in one place.
     */
    public static final class Navigator {

        /**
         * In ticks; at 20 ticks per second this allows one new route search per second.
         */
        private static final int ROUTE_RECHECK_INTERVAL = 20;
        private static final int MAX_ENTRANCE_WAIT_TICKS = 60;

        // Safety net: give up on a route that has not completed within this many ticks.
        private static final int MAX_ROUTE_TO_ENTRANCE_TICKS = 100;

        /**
         * The cooldown in ticks passed to the Merc each time a route fails.
         */
        private static final int TELEPORT_ROUTE_FAIL_COOLDOWN = 100;
        /**
         * 2.25 blocks horizontally; inside this radius moveToEntrance steers directly instead of
         * pathfinding.
         */
        private static final double ENTRANCE_APPROACH_RADIUS = 2.25D;

        private final MercEntity mob;
        private final double speed;

        @Nullable
        private Route route;
        private int routeRecheckTick;
        private int waitingOnEntranceTicks;
        private int routeStartedTick;

        public Navigator(MercEntity mob, double speed) {
            this.mob = mob;
            this.speed = speed;
        }

        public boolean hasRoute() {
            return route != null;
        }

        public void clear() {
            this.route = null;
            this.waitingOnEntranceTicks = 0;
            // routeRecheckTick is left as is so the search cooldown still applies after a route is
            // cleared.
            this.routeStartedTick = 0;
        }

        /**
         * Attempts to find and start route-following immediately.
         */
        public boolean tryStart(BlockPos destFeet) {
            if (destFeet == null) return false;

            // A still-valid current route is reused; otherwise a new search runs only if the
            // recheck cooldown has passed.
            Route found = getOrFindRoute(destFeet);
            if (found == null) return false;

            route = found;
            waitingOnEntranceTicks = 0;
            // If tickCount is 0 here the timeout check in tick treats the route as never started
            // and never times it out.
            routeStartedTick = mob.tickCount;
            moveToEntrance();
            return true;
        }

        /**
         * Runs one tick of teleporter-route logic.
         */
        public TickResult tick(BlockPos destFeet) {
            if (route == null) {
                return TickResult.NO_ROUTE;
            }

            if (destFeet == null) {
                clear();
                return TickResult.FAILED;
            }

            // Arrival is checked before validity, since teleporting away can push the Merc past
            // the entrance distance limit and would otherwise be counted as a failure.
            if (hasProbablyTeleported(mob, route)) {
                clear();
                return TickResult.TELEPORTED;
            }

            if (!isRouteStillValid(mob, route, destFeet)) {
                fail();
                return TickResult.FAILED;
            }

            // routeStartedTick of 0 means no start time was recorded, so the timeout is skipped.
            if (routeStartedTick > 0 && mob.tickCount - routeStartedTick > MAX_ROUTE_TO_ENTRANCE_TICKS) {
                fail();
                return TickResult.FAILED;
            }

            if (isStandingOnEntrance(mob, route)) {
                waitingOnEntranceTicks++;
                // Pathing is stopped so the Merc stays on the pad while the teleporter charges.
                mob.getNavigation().stop();
                AbstractTeleporterEntity entrance = route.entrance();
                mob.getLookControl().setLookAt(
                        entrance.getX(),
                        entrance.getY(),
                        entrance.getZ(),
                        30.0F,
                        mob.getMaxHeadXRot()
                );

                // After 60 ticks (about 3 seconds) of standing on the pad without being sent, the
                // route fails and routing is blocked for a while.
                if (waitingOnEntranceTicks > MAX_ENTRANCE_WAIT_TICKS) {
                    fail();
                    return TickResult.FAILED;
                }

                return TickResult.RUNNING;
            }

            // The wait count resets whenever the Merc steps off the pad, so only continuous
            // waiting counts toward the limit.
            waitingOnEntranceTicks = 0;

            // Near the pad, movement is reissued every tick so the direct steering keeps pulling
            // toward the centre.
            if (isCloseToEntrance()) {
                moveToEntrance();
                return TickResult.RUNNING;
            }

            // Farther out, a new path is only issued once the old one has ended, so the path is
            // not rebuilt every tick.
            if (mob.getNavigation().isDone()) {
                moveToEntrance();
            }

            return TickResult.RUNNING;
        }

        /**
         * Blocks routing briefly and clears current route.
         */
        public void fail() {
            // The cooldown is applied before clearing so canUseTeleporterRoutes blocks findRoute
            // straight after a failure.
            mob.blockTeleporterRoutesFor(TELEPORT_ROUTE_FAIL_COOLDOWN);
            clear();
        }

        private Route getOrFindRoute(BlockPos destFeet) {
            if (destFeet == null) {
                return null;
            }

            if (route != null && isRouteStillValid(mob, route, destFeet)) {
                return route;
            }

            // Throttles fresh searches, since each runs two entity queries plus a pairwise check.
            if (mob.tickCount < routeRecheckTick) {
                return null;
            }

            routeRecheckTick = mob.tickCount + ROUTE_RECHECK_INTERVAL;
            return findRoute(mob, destFeet);
        }

        private void moveToEntrance() {
            if (route == null) return;

            AbstractTeleporterEntity entrance = route.entrance();
            BlockPos pos = entrance.blockPosition();

            double x = pos.getX() + 0.5D;
            double y = entrance.getY();
            double z = pos.getZ() + 0.5D;

            mob.getLookControl().setLookAt(x, y, z, 30.0F, mob.getMaxHeadXRot());

            double dx = mob.getX() - x;
            double dz = mob.getZ() - z;

            if (dx * dx + dz * dz <= ENTRANCE_APPROACH_RADIUS * ENTRANCE_APPROACH_RADIUS) {
                // Pathfinding is stopped first so it does not override the direct move target on
                // the small pad.
                mob.getNavigation().stop();
                mob.getMoveControl().setWantedPosition(x, y, z, speed);
            } else {
                mob.getNavigation().moveTo(x, y, z, speed);
            }
        }

        private boolean isCloseToEntrance() {
            if (route == null) {
                return false;
            }

            AbstractTeleporterEntity entrance = route.entrance();
            if (entrance == null || !entrance.isAlive()) {
                return false;
            }

            BlockPos pos = entrance.blockPosition();
            double x = pos.getX() + 0.5D;
            double z = pos.getZ() + 0.5D;

            double dx = mob.getX() - x;
            double dz = mob.getZ() - z;

            return dx * dx + dz * dz <= ENTRANCE_APPROACH_RADIUS * ENTRANCE_APPROACH_RADIUS;
        }
    }

    public enum TickResult {
        /** No route was present. Caller can continue normal navigation. */
        NO_ROUTE,

        /** Route is active and still being followed or waited on. */
        RUNNING,

        /** Route is considered complete because Merc got teleported. */
        TELEPORTED,

        /** Route has failed and was cleared. */
        FAILED
    }

    public record Route(
            AbstractTeleporterEntity entrance,
            AbstractTeleporterEntity exit,
            BlockPos entrancePos,
            BlockPos exitPos
    ) {
    }
}
