/*
 * Client-side handlers for a team tablet. Each client tick picks the living entity under the
 * crosshair and stores its id and an ARGB colour: green for an owned merc selected on the tablet,
 * yellow for an owned merc, white otherwise. The tick also counts down the shared command cooldown
 * and spawns particles over selected hired mercs. After entities render, the stored id is redrawn
 * as a coloured outline. While the tablet is in the main hand, attack and use key handlers turn
 * clicks into move, aggro or open-menu packets for the server.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletAggroC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletMoveToBlockC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletOpenMercMenuC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletTargeting;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class TeamTabletHoverOutlineClient {

    /**
     * Id of the hovered entity, or -1 for none; written only by the tick handler and read by the
     * render handler and getters.
     */
    private static int hoveredEntityId = -1;

    /**
     * ARGB colour for the hover, exposed through the getter; the render handler derives its own
     * colour with the same rule instead of reading this field.
     */
    private static int hoveredArgb = 0xFFFFFFFF;

    private TeamTabletHoverOutlineClient() {}

    public static int getHoveredEntityId() { return hoveredEntityId; }

    public static int getHoveredArgb() { return hoveredArgb; }

    public static boolean hasHover() { return hoveredEntityId != -1; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        ClientLevel level = mc.level;

        // Clearing the hover on every early return keeps a stale id from being outlined. These
        // returns also skip the cooldown countdown and particles below, so the cooldown stays
        // frozen until a team tablet is held again.
        if (player == null || level == null) {
            clearHover();
            return;
        }
        // Players on no team get no hover highlight at all.
        if (Tf2Teams.getTeam(player) == Tf2Team.NONE) {
            clearHover();
            return;
        }

        ItemStack tablet = getHeldTeamTablet(player);
        if (tablet.isEmpty()) {
            clearHover();
            return;
        }

        // Only a living, alive hit counts; anything else clears the hover so the outline
        // disappears on the next frame.
        LivingEntity hit = TeamTabletTargeting.pickLivingEntityIgnoringBlocks(player, 64.0);
        if (hit != null && hit.isAlive()) {
            hoveredEntityId = hit.getId();

            boolean specOwned = TeamTabletTargeting.isOwnedMerc(player, hit);
            // Selection only matters for owned mercs, so a selected UUID on an entity the player
            // doesn't own still shows white.
            boolean specSel = specOwned && TeamTabletSelectionData.contains(tablet, hit.getUUID());

            // For example, an owned merc whose UUID is in the tablet's selection gets 0xFF00FF00
            // (green); owned but unselected gets 0xFFFFFF00 (yellow).
            if (specSel) {
                hoveredArgb = 0xFF00FF00;
            } else if (specOwned) {
                hoveredArgb = 0xFFFFFF00;
            } else {
                hoveredArgb = 0xFFFFFFFF;
            }
        } else {
            clearHover();
        }

        // Counts down the 4-tick lockout set by the attack handler, so one command can go out at
        // most every 4 ticks.
        if (attackCooldown > 0) {
            attackCooldown--;
        }

        // Runs even when nothing is hovered, so selected mercs stay marked whenever a team tablet
        // is held.
        spawnSelectedParticlesClient(level, player, tablet);
    }

    private static void clearHover() {
        hoveredEntityId = -1;
        hoveredArgb = 0xFFFFFFFF;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws once per frame, at the stage after entities, and only when the tick handler left a
        // hover id.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (hoveredEntityId == -1) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        ItemStack tablet = getHeldTeamTablet(player);
        if (tablet.isEmpty()) return;

        // The stored id may be up to a tick old, so the entity is looked up again and must still
        // exist, be living and be alive.
        Entity e = level.getEntity(hoveredEntityId);
        if (!(e instanceof LivingEntity le) || !le.isAlive()) return;

        boolean specOwned = TeamTabletTargeting.isOwnedMerc(player, le);
        boolean specSel = specOwned && TeamTabletSelectionData.contains(tablet, le.getUUID());

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);

        Vec3 cam = event.getCamera().getPosition();

        // Interpolates between last tick's and the current position, then makes it camera-relative
        // for the pose stack. For example, xOld 10, x 11 and partial 0.25 give 10.25 before
        // subtracting the camera x.
        double rx = Mth.lerp(partial, le.xOld, le.getX()) - cam.x;
        double ry = Mth.lerp(partial, le.yOld, le.getY()) - cam.y;
        double rz = Mth.lerp(partial, le.zOld, le.getZ()) - cam.z;

        // Requests the outline effect this frame; without it, geometry written to the outline
        // buffer is not shown.
        mc.levelRenderer.requestOutlineEffect();
        OutlineBufferSource buffer = mc.renderBuffers().outlineBufferSource();

        // Integer RGBA matching the tick handler's green, yellow and white choices.
        if (specSel) buffer.setColor(0, 255, 0, 255);
        else if (specOwned) buffer.setColor(255, 255, 0, 255);
        else buffer.setColor(255, 255, 255, 255);

        int light = LevelRenderer.getLightColor(level, le.blockPosition());

        // Renders the entity a second time, into the outline buffer, so its silhouette takes the
        // colour set above.
        mc.getEntityRenderDispatcher().render(
                le,
                rx,
                ry,
                rz,
                le.getYRot(),
                partial,
                event.getPoseStack(),
                buffer,
                light
        );

        // Flushes the outline batch now so this entity's outline is drawn this frame.
        buffer.endOutlineBatch();
    }

    private static void spawnSelectedParticlesClient(ClientLevel level, Player player, ItemStack tablet) {
        Set<UUID> selected = TeamTabletSelectionData.getSelectedUuids(tablet);

        // Nothing is selected, so there is no entity query.
        if (selected.isEmpty()) return;

        // Grows the player's box by 64 on every side. Selected mercs farther away get no
        // particles.
        AABB box = player.getBoundingBox().inflate(64.0);

        List<MercEntity> mercs = level.getEntitiesOfClass(
                MercEntity.class,
                box,
                m -> m.isAlive() && m.isHiredBy(player)
        );

        for (MercEntity m : mercs) {
            if (!selected.contains(m.getUUID())) continue;

            // Horizontal jitter of ±0.15 blocks around the merc's position.
            double x = m.getX() + (level.random.nextDouble() - 0.5) * 0.3;

            // Starts 0.35 to 0.55 blocks above the top of the merc's bounding box.
            double y = m.getY() + m.getBbHeight() + 0.35 + level.random.nextDouble() * 0.2;

            double z = m.getZ() + (level.random.nextDouble() - 0.5) * 0.3;

            // Slight random drift with a steady upward speed of 0.02 to 0.03 per tick.
            double vx = (level.random.nextDouble() - 0.5) * 0.01;
            double vy = 0.02 + level.random.nextDouble() * 0.01;
            double vz = (level.random.nextDouble() - 0.5) * 0.01;

            level.addParticle(ParticleTypes.HAPPY_VILLAGER, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Prefers the main hand, then the off hand, and returns ItemStack.EMPTY if neither holds a
     * tablet. The input handlers only accept the main hand, so an off-hand tablet shows hovers but
     * sends no commands.
     */
    private static ItemStack getHeldTeamTablet(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof TeamTabletItem) return main;
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof TeamTabletItem) return off;
        return ItemStack.EMPTY;
    }

    /**
     * Ticks left before attack input is handled again; the tick handler decrements it.
     */
    private static int attackCooldown = 0;

    /**
     * Listens to the same event as onUseInput; each handler filters for its own key type.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        // While the cooldown runs, attacks pass through unhandled, so vanilla attacking still
        // happens.
        if (attackCooldown > 0) return;

        if (!(player.getMainHandItem().getItem() instanceof TeamTabletItem)) return;

        // Sneak-attack sends a move order to the block being looked at.
        if (player.isShiftKeyDown()) {
            BlockHitResult bhr = pickBlock(player, 64.0);
            if (bhr == null) return;

            BlockPos clickedBlock = bhr.getBlockPos();

            // An unsuitable target returns before cancelling, so the click falls through to normal
            // attack handling.
            if (!isGoodMoveTargetClient(level, clickedBlock)) return;

            // Cancels the vanilla attack and its automatic swing, then swings manually so the
            // player still sees an arm swing.
            event.setCanceled(true);
            event.setSwingHand(false);
            player.swing(InteractionHand.MAIN_HAND);

            PacketDistributor.sendToServer(new TabletMoveToBlockC2SPacket(clickedBlock));

            attackCooldown = 4;
            return;
        }

        LivingEntity target = TeamTabletTargeting.pickLivingEntityIgnoringBlocks(player, 64.0);
        if (target == null || !target.isAlive()) return;
        // The player can never be picked as their own aggro target.
        if (target == player) return;

        event.setCanceled(true);
        event.setSwingHand(false);
        player.swing(InteractionHand.MAIN_HAND);

        // The sound plays only on this client as feedback for the aggro order.
        player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.35f);

        PacketDistributor.sendToServer(new TabletAggroC2SPacket(target.getId()));

        attackCooldown = 4;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        // Only main-hand use is intercepted.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) return;

        if (!(player.getMainHandItem().getItem() instanceof TeamTabletItem)) return;
        // Unsneaking use passes through to normal item use.
        if (!player.isShiftKeyDown()) return;

        LivingEntity target = TeamTabletTargeting.pickLivingEntityIgnoringBlocks(player, 64.0);

        // Only a live merc hired by this player opens the menu. Any other target leaves the event
        // uncancelled, and this handler has no cooldown.
        if (target instanceof MercEntity merc && merc.isAlive() && merc.isHiredBy(player)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            player.swing(InteractionHand.MAIN_HAND);

            PacketDistributor.sendToServer(new TabletOpenMercMenuC2SPacket(merc.getId()));
        }
    }

    @Nullable
    private static BlockHitResult pickBlock(Player player, double range) {
        // Casts a ray of the given length from the eyes along the look direction. It tests blocks
        // by their outline shape and ignores fluids, so the ray passes through water to the block
        // behind.
        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 look = player.getViewVector(1.0f).normalize();
        Vec3 end = eyePos.add(look.scale(range));

        ClipContext ctx = new ClipContext(
                eyePos,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        );

        HitResult hr = player.level().clip(ctx);
        // A miss returns null, which makes the caller ignore the click.
        if (hr.getType() != HitResult.Type.BLOCK) return null;
        return (BlockHitResult) hr;
    }

    /**
     * A block is a valid move target when the space above it can be stood in.
     */
    private static boolean isGoodMoveTargetClient(Level level, BlockPos clickedBlock) {
        BlockPos above = clickedBlock.above();
        BlockState aboveState = level.getBlockState(above);

        if (aboveState.isAir()) return true;
        // The fluid check comes before the plant and snow checks, so any block above that holds
        // fluid is rejected even if it is a plant.
        if (!aboveState.getFluidState().isEmpty()) return false;

        if (aboveState.getBlock() instanceof BushBlock) return true;
        if (aboveState.getBlock() instanceof SnowLayerBlock) return true;

        // Any other block is accepted only when it has an empty collision shape.
        return aboveState.getCollisionShape(level, above).isEmpty();
    }
}
