/*
 * Each frame after particles, finds entities within 96 blocks of the camera that implement
 * BeamSourceLike. For each active source, it draws a beam to every live recipient within the
 * source's maximum length. Each beam is two crossed translucent textured strips, blue for BLU and
 * red for any other team. All beams go into one shared buffer that is flushed once per frame.
 * Blending is enabled and depth writes are turned off while beams are drawn, and depth writes are
 * restored afterwards.
 */
package com.pelmerio.tf2_mobs.client.beam;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class BeamRenderManager {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/misc/healing_beam.png");

    private static final RenderType TYPE = RenderType.entityTranslucent(TEX);

    /**
     * Each strip extends 0.045 either side of the beam line, so it is 0.09 blocks wide.
     */
    private static final float BEAM_HALF_WIDTH = 0.045f;
    /**
     * The V texture coordinate advances this much per block of beam length.
     */
    private static final float V_REPEAT_PER_BLOCK = 1.0f;

    private BeamRenderManager() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 camPos = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Sources are searched in a cube 192 blocks wide centred on the camera.
        double range = 96.0;
        AABB box = new AABB(
                camPos.x - range, camPos.y - range, camPos.z - range,
                camPos.x + range, camPos.y + range, camPos.z + range
        );

        PoseStack poseStack = event.getPoseStack();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off so overlapping translucent beams don't cut each other out; they are
        // restored after the batch.
        RenderSystem.depthMask(false);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(TYPE);

        // Filters by interface, so any entity type that implements BeamSourceLike can draw beams.
        List<Entity> sources = level.getEntitiesOfClass(
                Entity.class,
                box,
                e -> e instanceof BeamSourceLike
        );

        for (Entity e : sources) {
            if (e.isRemoved()) continue;
            BeamSourceLike src = (BeamSourceLike) e;

            if (!src.isBeamActiveClient()) continue;

            Set<Integer> recipientIds = src.getBeamRecipientIdsClient();
            if (recipientIds.isEmpty()) continue;

            Vec3 from = src.getBeamFromWorldPos(partialTick);
            // Clamped to at least 0.1, so a zero or negative value still allows beams up to 0.1
            // blocks long.
            double maxLen = Math.max(0.1, src.getBeamMaxLen());

            Tf2Team team = src.getBeamTeam();

            for (Integer entityId : recipientIds) {
                // Negative ids are skipped before the lookup.
                if (entityId == null || entityId < 0) continue;

                Entity targetE = level.getEntity(entityId);
                if (!(targetE instanceof LivingEntity target) || !target.isAlive()) continue;

                Vec3 to = src.getBeamToWorldPos(target, partialTick);

                // For example, with a maximum length of 8, a recipient 9 blocks away gets no beam
                // this frame.
                if (from.distanceTo(to) > maxLen) continue;

                renderBeamCross(poseStack, vc, camPos, from, to, team);
            }
        }

        // A single flush draws every beam queued above. Blending is left enabled.
        buffers.endBatch(TYPE);
        RenderSystem.depthMask(true);
    }

    private static void renderBeamCross(
            PoseStack poseStack,
            VertexConsumer vc,
            Vec3 camPos,
            Vec3 from,
            Vec3 to,
            Tf2Team team
    ) {
        Vec3 dir = to.subtract(from);
        double len = dir.length();
        // Skips beams with almost no length, which also avoids dividing by zero when normalizing.
        if (len < 1e-4) return;
        dir = dir.scale(1.0 / len);

        // Two perpendicular strips form a cross so the beam is visible from any angle
        Vec3 up = new Vec3(0, 1, 0);
        // Removes from straight up its component along the beam, leaving a sideways vector
        // perpendicular to the beam. A vertical beam leaves nothing, so it falls back to the x
        // axis; for example, dir (0,1,0) gives side1 (1,0,0).
        Vec3 side1 = up.subtract(dir.scale(up.dot(dir)));
        if (side1.lengthSqr() < 1e-6) side1 = new Vec3(1, 0, 0);
        else side1 = side1.normalize();
        // The cross product is perpendicular to both the beam and side1, giving the second strip's
        // plane.
        Vec3 side2 = dir.cross(side1).normalize();

        float r, g, b;
        float a = 0.48f;

        // Any team other than BLU, including NONE, is drawn red.
        if (team == Tf2Team.BLU) {
            r = 0.35f; g = 0.60f; b = 1.00f;
        } else {
            r = 1.00f; g = 0.35f; b = 0.35f;
        }

        renderStripQuad(poseStack, vc, camPos, from, to, side1, BEAM_HALF_WIDTH, V_REPEAT_PER_BLOCK, r, g, b, a);
        renderStripQuad(poseStack, vc, camPos, from, to, side2, BEAM_HALF_WIDTH, V_REPEAT_PER_BLOCK, r, g, b, a);
    }

    private static void renderStripQuad(
            PoseStack poseStack,
            VertexConsumer vc,
            Vec3 camPos,
            Vec3 from,
            Vec3 to,
            Vec3 side,
            float halfWidth,
            float vRepeat,
            float r,
            float g,
            float b,
            float a
    ) {
        // The quad's long edges sit halfWidth on each side of the beam line.
        Vec3 off = side.scale(halfWidth);

        Vec3 a1 = from.add(off);
        Vec3 a2 = from.subtract(off);
        Vec3 b2 = to.subtract(off);
        Vec3 b1 = to.add(off);

        // For example, a 5-block beam with vRepeat 1.0 gives vEnd 5.0.
        float vEnd = (float) (from.distanceTo(to) * vRepeat);

        Matrix4f mat = poseStack.last().pose();
        VertexConsumer model = vc;

        PoseStack.Pose pose = poseStack.last();

        // Packed full block and sky light, so the beam looks the same brightness whatever the
        // surrounding light.
        int light = 0x00F000F0;

        // One quad, a1-a2-b2-b1, makes up the strip's rectangle; the render type draws quads.
        addVertex(model, pose, mat, a1.subtract(camPos), r, g, b, a, 0.0f, 0.0f, light);
        addVertex(model, pose, mat, a2.subtract(camPos), r, g, b, a, 1.0f, 0.0f, light);
        addVertex(model, pose, mat, b2.subtract(camPos), r, g, b, a, 1.0f, vEnd, light);
        addVertex(model, pose, mat, b1.subtract(camPos), r, g, b, a, 0.0f, vEnd, light);
    }

    private static void addVertex(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Matrix4f mat,
            Vec3 pos,
            float r,
            float g,
            float b,
            float a,
            float u,
            float v,
            int light
    ) {
        // Positions are camera-relative, and every vertex gets the same upward normal.
        vc.addVertex(mat, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
