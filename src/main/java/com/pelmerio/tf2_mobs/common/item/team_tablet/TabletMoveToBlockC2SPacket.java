/*
 * Client-to-server payload carrying a clicked block position; the handler sends the sender's
 * selected mercs to that block. handle requires a server player on a team other than NONE, with a
 * team tablet in the main hand. It then checks the block's range and asks isValidMoveBlock whether
 * the space above is passable. Merc UUIDs from the tablet's selection are looked up only in the
 * sender's own level, so mercs in other dimensions are skipped. Mercs in HOLD mode are left alone;
 * every other living, hired merc gets a move order.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TabletMoveToBlockC2SPacket(BlockPos clickedBlock) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TabletMoveToBlockC2SPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "tablet_move_to_block"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletMoveToBlockC2SPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, TabletMoveToBlockC2SPacket::clickedBlock,
                    TabletMoveToBlockC2SPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TabletMoveToBlockC2SPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // A player with no team cannot order moves, even if they hold a tablet with mercs
        // selected.
        if (Tf2Teams.getTeam(sp) == Tf2Team.NONE) return;

        ItemStack mainHand = sp.getMainHandItem();
        if (!(mainHand.getItem() instanceof TeamTabletItem)) return;

        ServerLevel level = sp.serverLevel();
        // The range check compares squared distances with 32*32 = 1024. For example, a block 30
        // east and 10 up gives 900 + 100 = 1000 and is accepted, while a block 32 east and 1 up
        // gives 1025 and is rejected.
        BlockPos clickedBlock = pkt.clickedBlock();

        // Server-side check: the clicked block must be close enough and have open space above it.
        if (sp.blockPosition().distSqr(clickedBlock) > (32.0 * 32.0)) return;
        if (!isValidMoveBlock(level, clickedBlock)) return;

        Set<UUID> selectedUuids = TeamTabletSelectionData.getSelectedUuids(mainHand);
        if (selectedUuids.isEmpty()) return;

        for (UUID uuid : selectedUuids) {
            // ServerLevel.getEntity(UUID) searches only this level, so mercs elsewhere return null
            // and are skipped.
            Entity entity = level.getEntity(uuid);
            if (!(entity instanceof MercEntity merc)) continue;
            if (!merc.isAlive() || !merc.isHiredBy(sp)) continue;
            // HOLD mercs are skipped silently, with no feedback to the player, and the rest of the
            // selection still moves.
            if (merc.getOrderMode() == MercEntity.OrderMode.HOLD) {
                continue;
            }
            // The order targets the clicked block itself, not the open block above it that was
            // validated.
            merc.issueMoveOrderToBlock(clickedBlock, 320);
        }
    }

    // Accepts the clicked block when the block above it is open: air, pathfindable, or without collision.
    private static boolean isValidMoveBlock(ServerLevel level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState aboveState = level.getBlockState(above);
        if (aboveState.isAir()) {
            return true;
        }

        // Blocks that are not air but that land mobs can path through are accepted here.
        if (aboveState.isPathfindable(PathComputationType.LAND)) {
            return true;
        }

        // The last check accepts any state that has an empty collision shape at that position,
        // even when it fails both checks above.
        return aboveState.getCollisionShape(level, above).isEmpty();
    }
}
