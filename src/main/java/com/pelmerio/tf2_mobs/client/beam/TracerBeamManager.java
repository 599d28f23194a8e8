/*
 * Animates tracer streaks on the client as short textured bars whose head slides from the start
 * point toward the end point, with the tail a fixed trail length behind. addSegment stores a
 * tracer, clientTick advances each one and drops it once its tail reaches the end or its ttl runs
 * out, and render builds two crossed, double-sided quads per tracer at the after-particles stage.
 * All state lives in the singleton's unsynchronized deque.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

public final class TracerBeamManager {
    public static final TracerBeamManager INSTANCE = new TracerBeamManager();

    /**
     * When full, the oldest tracer is discarded before a new one is added.
     */
    private static final int MAX_TRACERS = 256;
    private static final ResourceLocation TRACER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/particle/tracer.png");

    private static final class Tracer {
        final Vec3 start;
        final Vec3 dir;
        final double maxDistance;

        final float r, g, b;
        final float width;
        final float trailLength;
        final float speedPerTick;

        final int ttlMax;
        int ttl;
        double travel;

        Tracer(Vec3 start, Vec3 end, float r, float g, float b, float width, int ttl) {
            Vec3 axis = end.subtract(start);
            double len = axis.length();
            this.start = start;
            this.dir = len <= 1.0e-6 ? Vec3.ZERO : axis.scale(1.0 / len);
            this.maxDistance = len;
            this.r = r;
            this.g = g;
            this.b = b;
            // Sizes derive from segment length: a 10-block segment gets a 5-block trail and moves
            // 2.4 blocks per tick, short segments fall back to 0.35 and 1.2, and a width of 0.05
            // becomes a 0.22-block bar.
            this.width = Math.max(0.01F, width * 4.4F);
            this.trailLength = Math.max(0.35F, (float) len * 0.5F);
            this.speedPerTick = Math.max(1.2F, (float) len * 0.24F);
            this.ttl = Math.max(1, ttl);
            this.ttlMax = Math.max(1, ttl);
            this.travel = 0.0;
        }
    }

    private final Deque<Tracer> tracers = new ArrayDeque<>();

    private TracerBeamManager() {
    }

    public void addSegment(Vec3 start, Vec3 end, float r, float g, float b, float width, int ttlTicks) {
        if (start == null || end == null) {
            return;
        }
        if (start.distanceToSqr(end) < 1.0e-4) {
            return;
        }
        if (tracers.size() >= MAX_TRACERS) {
            tracers.pollFirst();
        }
        tracers.addLast(new Tracer(start, end, r, g, b, width, ttlTicks));
    }

    public void clientTick() {
        if (tracers.isEmpty()) {
            return;
        }

        Iterator<Tracer> it = tracers.iterator();
        while (it.hasNext()) {
            Tracer t = it.next();
            t.ttl--;
            // travel is the head's distance along the path, capped at maxDistance + trailLength;
            // for the 10-block example it runs 2.4, 4.8 … 14.4, then caps at 15 on tick 7, where
            // the tail reaches 10 and the tracer is removed unless ttl ran out first.
            t.travel = Math.min(t.maxDistance + t.trailLength, t.travel + t.speedPerTick);

            double tailDist = Math.max(0.0, t.travel - t.trailLength);
            if (t.ttl <= 0 || tailDist >= t.maxDistance) {
                it.remove();
            }
        }
    }

    public void render(RenderLevelStageEvent event) {
        if (tracers.isEmpty()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        // The streak is drawn additively with full-bright light, so it glows without
        // being lit by the scene.
        RenderType tracerType = TracerRenderTypes.tracerAdditive(TRACER_TEXTURE);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(tracerType);

        for (Tracer t : tracers) {
            if (t.dir.lengthSqr() <= 1.0e-8) {
                continue;
            }

            // Before the first tick travel is 0, so head and tail coincide and nothing is drawn;
            // once the head is clamped at the end, the tail stays trailLength behind, so the
            // streak keeps its full length until clientTick removes it.
            double headDist = Math.min(t.maxDistance, t.travel);
            double tailDist = Math.max(0.0, headDist - t.trailLength);
            if (headDist <= tailDist) {
                continue;
            }

            Vec3 tail = t.start.add(t.dir.scale(tailDist));
            Vec3 head = t.start.add(t.dir.scale(headDist));
            Vec3 center = tail.add(head).scale(0.5);

            Vec3 toCamera = camPos.subtract(center);
            // If the camera sits exactly on the streak's center, the reversed look vector stands
            // in for the view direction.
            if (toCamera.lengthSqr() <= 1.0e-8) {
                Vector3f look = camera.getLookVector();
                toCamera = new Vec3(-look.x(), -look.y(), -look.z());
            }

            // side1 is perpendicular to both the beam and the view line so the first quad faces
            // the camera; when the beam points at the camera this vanishes and world up, then the
            // X axis, are used.
            Vec3 side1 = t.dir.cross(toCamera);
            if (side1.lengthSqr() <= 1.0e-8) {
                side1 = t.dir.cross(new Vec3(0.0, 1.0, 0.0));
                if (side1.lengthSqr() <= 1.0e-8) {
                    side1 = t.dir.cross(new Vec3(1.0, 0.0, 0.0));
                }
            }
            side1 = side1.normalize().scale(t.width * 0.5F);
            // side2 is at right angles to side1, so the streak still has width edge-on; each
            // offset is half the width because the quad spans -side to +side.
            Vec3 side2 = t.dir.cross(side1).normalize().scale(t.width * 0.5F);

            // Capped at 0.2, alpha stays at 0.2 until the last fifth of life: with ttlMax 10 it is
            // 0.1 only at ttl 1.
            float alpha = Mth.clamp((float) t.ttl / (float) t.ttlMax, 0.0F, 0.2F);
            renderQuadCross(poseStack, vc, tail, head, side1, t.r, t.g, t.b, alpha);
            renderQuadCross(poseStack, vc, tail, head, side2, t.r, t.g, t.b, alpha);
        }

        buffers.endBatch(tracerType);
        poseStack.popPose();
    }

    private static void renderQuadCross(PoseStack poseStack, VertexConsumer vc, Vec3 tail, Vec3 head, Vec3 side,
            float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();

        // Corners go tail-side, tail+side, head+side, head-side, with v = 1 at the tail and 0 at
        // the head and u running across the width.
        Vec3 v0 = tail.subtract(side);
        Vec3 v1 = tail.add(side);
        Vec3 v2 = head.add(side);
        Vec3 v3 = head.subtract(side);

        // Duplicate the quad with reversed winding for double-sided rendering.
        Vec3 negSide = new Vec3(-side.x, -side.y, -side.z);

        // Front-facing (+side)
        putVertex(vc, pose, v0, r, g, b, a, 0.0f, 1.0f, side);
        putVertex(vc, pose, v1, r, g, b, a, 1.0f, 1.0f, side);
        putVertex(vc, pose, v2, r, g, b, a, 1.0f, 0.0f, side);
        putVertex(vc, pose, v3, r, g, b, a, 0.0f, 0.0f, side);

        // Back-facing (-side), reversed winding
        putVertex(vc, pose, v3, r, g, b, a, 0.0f, 0.0f, negSide);
        putVertex(vc, pose, v2, r, g, b, a, 1.0f, 0.0f, negSide);
        putVertex(vc, pose, v1, r, g, b, a, 1.0f, 1.0f, negSide);
        putVertex(vc, pose, v0, r, g, b, a, 0.0f, 1.0f, negSide);
    }

    private static void putVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 pos, float r, float g, float b,
            float a, float u, float v, Vec3 normal) {
        // Color is given as floats in 0..1 here, and position and normal are both transformed by
        // the current pose.
        consumer
                .addVertex(pose.pose(), (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
