package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders a fading ribbon trail behind an in-flight projectile, oriented to face the camera.
 * Pure render-time geometry built from the entity's position history and current state;
 * cosmetic only.
 * <p>
 * Geometry is one quad per segment, offset along the tangent-to-camera cross product so the
 * ribbon faces the viewer. The ribbon tapers and fades from the head to the tail. Rendered
 * with {@link RenderType#lightning()}.
 * <p>
 * Trail <em>length</em> scales with current speed (fast = long streak, slow = short puff).
 */
public final class ProjectileTrailRenderer {

    /**
     * Target trail world-length per block of current speed.
     */
    public static final double LENGTH_PER_SPEED = 6.5;

    /**
     * Minimum trail length when moving (blocks).
     */
    public static final double MIN_TRAIL_LENGTH = 0.6;

    /**
     * Maximum trail world-length (blocks) regardless of speed.
     */
    public static final double MAX_TRAIL_LENGTH = 18.0;

    /**
     * Width relative to projectile bbWidth.
     */
    public static final float WIDTH_MULTIPLIER = 0.30F;

    /**
     * Minimum ribbon width in blocks.
     */
    public static final float MIN_WIDTH = 0.01F;

    /**
     * Alpha at the head (near projectile).
     */
    public static final float BASE_ALPHA = 0.3F;

    /**
     * Alpha at the tail end; fades to fully transparent.
     */
    public static final float END_ALPHA = 0.0F;

    private static final double EPSILON = 1.0E-6;

    private ProjectileTrailRenderer() {
    }

    /**
     * Draw the trail for {@code entity}. No-op when the projectile is effectively stationary
     * or the history is too short to form a segment.
     *
     * @param entity             the in-flight projectile; supplies current position/velocity and
     *                           partial-tick interpolation
     * @param historyNewestFirst iterator of trail positions, newest → oldest
     * @param poseStack          pose used for the emitted vertices
     * @param bufferSource       buffer source the trail is drawn into
     * @param partialTick        render-frame partial tick for smooth current position
     * @param red                ribbon colour red [0,1]
     * @param green              ribbon colour green [0,1]
     * @param blue               ribbon colour blue [0,1]
     */
    public static void render(Entity entity, Iterator<Vec3> historyNewestFirst,
                              PoseStack poseStack, MultiBufferSource bufferSource,
                              float partialTick,
                              float red, float green, float blue) {
        Vec3 vel = entity.getDeltaMovement();
        double speed = vel.length();
        // A projectile with near-zero velocity draws no trail. This also guarantees that vel can
        // serve as a non-zero tangent fallback further down.
        if (speed < EPSILON) {
            return;
        }

        Vec3 currentPos = new Vec3(
                lerp(partialTick, entity.xOld, entity.getX()),
                lerp(partialTick, entity.yOld, entity.getY()),
                lerp(partialTick, entity.zOld, entity.getZ()));

        // Trail length scales with speed and is bounded. For example, speed 1.0 gives 6.5 blocks,
        // speed 0.05 is raised to 0.6, and speed 4.0 is capped at 18.
        double maxLength = clamp(speed * LENGTH_PER_SPEED, MIN_TRAIL_LENGTH, MAX_TRAIL_LENGTH);
        List<Vec3> points = collectPoints(currentPos, historyNewestFirst, maxLength);
        // At least two points are needed to form one quad. This fails when the history is empty or
        // all of it lies within EPSILON of the head.
        if (points.size() < 2) {
            return;
        }

        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float baseWidth = Math.max(MIN_WIDTH, entity.getBbWidth() * WIDTH_MULTIPLIER);

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();

        // Pre-compute left/right ribbon vertices for each point in world space.
        // left = p + side*width, right = p - side*width, where side = tangent × to-camera.
        List<Vec3> left = new ArrayList<>(points.size());
        List<Vec3> right = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            Vec3 p = points.get(i);

            Vec3 tangent;
            if (i == 0) {
                // Tangents point from older points toward newer ones, that is, toward the head.
                // End points use a one-sided difference and interior points a central one.
                tangent = points.get(0).subtract(points.get(1));
            } else if (i == points.size() - 1) {
                tangent = points.get(i - 1).subtract(points.get(i));
            } else {
                tangent = points.get(i - 1).subtract(points.get(i + 1));
            }
            if (tangent.lengthSqr() < EPSILON) {
                // Coincident neighbours leave no direction, so the current velocity is used
                // instead. It is non-zero because of the speed check above.
                tangent = vel;
            }
            tangent = tangent.normalize();

            Vec3 toCamera = cam.subtract(p);
            if (toCamera.lengthSqr() < EPSILON) {
                toCamera = new Vec3(0.0, 1.0, 0.0);
            } else {
                toCamera = toCamera.normalize();
            }

            Vec3 side = tangent.cross(toCamera);
            // When the tangent points straight at the camera, the cross product vanishes. World up
            // and then world X are tried as fallbacks so the ribbon still gets a width axis.
            if (side.lengthSqr() < EPSILON) {
                side = tangent.cross(new Vec3(0.0, 1.0, 0.0));
            }
            if (side.lengthSqr() < EPSILON) {
                side = tangent.cross(new Vec3(1.0, 0.0, 0.0));
            }
            side = side.normalize();

            float progress = (float) i / (points.size() - 1); // 0 at head, 1 at tail
            // The last point has width zero, so the final quad closes to a point.
            float width = baseWidth * (1.0F - progress);      // taper from full at head to zero at tail
            Vec3 offset = side.scale(width);

            left.add(p.add(offset));
            right.add(p.subtract(offset));
        }

        // Emit quads with per-vertex fading alpha. Positions are made relative to the
        // current projectile position.
        for (int i = 0; i < points.size() - 1; i++) {
            float t0 = (float) i / (points.size() - 1);
            float t1 = (float) (i + 1) / (points.size() - 1);
            float alpha0 = lerp(t0, BASE_ALPHA, END_ALPHA);
            float alpha1 = lerp(t1, BASE_ALPHA, END_ALPHA);

            // Vertices are made relative to the interpolated head position. The pose is therefore
            // expected to already be translated to the projectile's render position.
            Vec3 l0 = left.get(i).subtract(currentPos);
            Vec3 r0 = right.get(i).subtract(currentPos);
            Vec3 l1 = left.get(i + 1).subtract(currentPos);
            Vec3 r1 = right.get(i + 1).subtract(currentPos);

            // Vertex order l0, r0, r1, l1 forms one quad winding per segment, with the head-side
            // pair using alpha0 and the tail-side pair using alpha1.
            vertex(buffer, matrix, l0, red, green, blue, alpha0);
            vertex(buffer, matrix, r0, red, green, blue, alpha0);
            vertex(buffer, matrix, r1, red, green, blue, alpha1);
            vertex(buffer, matrix, l1, red, green, blue, alpha1);
        }
    }

    /**
     * Collect trail points starting from {@code currentPos} (head) and accumulating
     * history points until {@code maxLength} is reached. If the final segment would exceed
     * the budget, the last point is interpolated to land exactly at {@code maxLength}.
     */
    private static List<Vec3> collectPoints(Vec3 currentPos, Iterator<Vec3> historyNewestFirst,
                                            double maxLength) {
        List<Vec3> result = new ArrayList<>();
        result.add(currentPos);
        Vec3 previous = currentPos;
        double accumulated = 0.0;
        while (historyNewestFirst.hasNext()) {
            Vec3 point = historyNewestFirst.next();
            double segmentLength = previous.distanceTo(point);
            // Duplicate or near-identical history points are skipped. Zero-length segments are not
            // added and do not count toward the length budget.
            if (segmentLength < EPSILON) {
                continue;
            }
            // The segment that crosses the budget is cut at the exact remaining distance. For
            // example, with 5.0 accumulated, a max of 6.5 and a 3.0 segment, t = 0.5 and the point
            // lands halfway.
            if (accumulated + segmentLength >= maxLength) {
                double remaining = maxLength - accumulated;
                // If the budget is already met within EPSILON, no extra point is added, which
                // avoids a zero-length end segment.
                if (remaining > EPSILON) {
                    double t = remaining / segmentLength;
                    Vec3 clipped = previous.add(point.subtract(previous).scale(t));
                    result.add(clipped);
                }
                break;
            }
            result.add(point);
            accumulated += segmentLength;
            previous = point;
        }
        return result;
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 position,
                               float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
              .setColor(red, green, blue, alpha);
    }

    private static double lerp(float t, double a, double b) {
        return a + (b - a) * t;
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
