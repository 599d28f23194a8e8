/*
 * Keeps a bounded queue of short-lived colored line segments on the client, fading each out over
 * its lifetime and drawing it as a plain line. Callers add segments with addSegment, clientTick
 * ages and drops them once per tick, and render draws what is left at the after-particles stage.
 * All three share the singleton's unsynchronized deque, so calls need to come from one thread.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class LegacyTracerBeamManager {
    public static final LegacyTracerBeamManager INSTANCE = new LegacyTracerBeamManager();

    /**
     * At the cap the oldest beam is dropped to make room for the new one.
     */
    private static final int MAX_BEAMS = 256;

    private static final class Beam {
        final Vec3 start;
        final Vec3 end;
        final float r, g, b;
        final float width;
        final int ttlMax;
        int ttl;

        Beam(Vec3 s, Vec3 e, float r, float g, float b, float width, int ttl) {
            this.start = s;
            this.end = e;
            this.r = r;
            this.g = g;
            this.b = b;
            this.width = width;
            this.ttl = ttl;
            // ttlMax is kept at least 1 so the fade ratio ttl/ttlMax never divides by zero, while
            // ttl is stored as given, so a zero or negative ttl is removed on the first tick.
            this.ttlMax = Math.max(1, ttl);
        }
    }

    private final Deque<Beam> beams = new ArrayDeque<>();

    private LegacyTracerBeamManager() {
    }

    public void addSegment(Vec3 start, Vec3 end, float r, float g, float b, float width, int ttlTicks) {
        if (start == null || end == null)
            return;
        // Segments shorter than 0.01 blocks (squared distance under 1.0e-4) are ignored.
        if (start.distanceToSqr(end) < 1.0e-4)
            return;

        if (beams.size() >= MAX_BEAMS) {
            beams.pollFirst();
        }

        beams.addLast(new Beam(start, end, r, g, b, width, ttlTicks));
    }

    public void clientTick() {
        if (beams.isEmpty())
            return;

        // Decrements every beam's ttl in place and removes any that reach zero, so a beam added
        // with ttl 3 is gone after the third tick.
        beams.removeIf(b -> --b.ttl <= 0);
    }

    public void render(RenderLevelStageEvent evt) {
        if (beams.isEmpty())
            return;
        if (evt.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;

        PoseStack ps = evt.getPoseStack();
        Camera cam = evt.getCamera();
        Vec3 camPos = cam.getPosition();

        ps.pushPose();
        // Vertices are given in world coordinates, so shifting by the negated camera position
        // makes them relative to the camera.
        ps.translate(-camPos.x, -camPos.y, -camPos.z);

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());

        // Each beam is drawn as one line segment.
        // Minecraft's line width is effectively fixed, but color/alpha fades.
        for (Beam b : beams) {
            // Example: ttl 7 of ttlMax 10 gives 0.7 and an alpha byte of (int)(0.7 * 255) = 178.
            float alpha01 = (float) b.ttl / (float) b.ttlMax;

            int ir = Mth.clamp((int) (Mth.clamp(b.r, 0f, 1f) * 255f), 0, 255);
            int ig = Mth.clamp((int) (Mth.clamp(b.g, 0f, 1f) * 255f), 0, 255);
            int ib = Mth.clamp((int) (Mth.clamp(b.b, 0f, 1f) * 255f), 0, 255);
            int ia = Mth.clamp((int) (Mth.clamp(alpha01, 0f, 1f) * 255f), 0, 255);

            Vec3 axis = b.end.subtract(b.start);
            double axisLen = axis.length();
            if (axisLen <= 1.0e-6)
                continue;

            Vec3 dir = axis.scale(1.0 / axisLen);

            // The line render type uses the normal as the line direction, so the unit beam
            // direction is passed as the normal.

            // Two vertices forming one line segment from start to end.
            PoseStack.Pose pose = ps.last();

            vc.addVertex(pose.pose(), (float) b.start.x, (float) b.start.y, (float) b.start.z)
                    .setColor(ir, ig, ib, ia)
                    .setNormal(pose, (float) dir.x, (float) dir.y, (float) dir.z);
            vc.addVertex(pose.pose(), (float) b.end.x, (float) b.end.y, (float) b.end.z)
                    .setColor(ir, ig, ib, ia)
                    .setNormal(pose, (float) dir.x, (float) dir.y, (float) dir.z);
        }

        // Flushing here draws the lines while this pose is still pushed, before popPose restores
        // the stack.
        buffers.endBatch(RenderType.lines());
        ps.popPose();
    }
}
