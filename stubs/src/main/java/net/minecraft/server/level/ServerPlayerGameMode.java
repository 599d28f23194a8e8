// Stand-in for the host API net.minecraft.server.level.ServerPlayerGameMode, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    /**
     * Only records the mode; Minecraft also updates the player's abilities and tells other
     * players.
     */
    public boolean changeGameModeForPlayer(GameType t) {
        if (t == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer; gameModeForPlayer = t; return true;
    }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /** A right-click with the item in the air: RightClickItem (cancelled: its result), then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        ItemStack out = r.getObject();
        if (out != stack) player.setItemInHand(hand, out);
        if (isCreative() && !out.isEmpty()) out.setCount(count);
        if (out.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return r.getResult();
    }

    /** A right-click on a block: RightClickBlock (cancelled: its result), the block's use (main hand, unless sneaking with an item), then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit.getDirection()));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean sneakBypass = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (hand == InteractionHand.MAIN_HAND && (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !sneakBypass))) {
            InteractionResult r = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (r.consumesAction()) return r;
        }
        if (event.getUseItem().isTrue() || (event.getUseItem().isDefault() && !stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem()))) {
            int count = stack.getCount();
            InteractionResult r = stack.useOn(new UseOnContext(player, hand, hit));
            if (isCreative()) stack.setCount(count);
            return r;
        }
        return InteractionResult.PASS;
    }

    /** A left-click on a block: LeftClickBlock (cancelled: nothing); START breaks it in creative or when it breaks at once, STOP (mining done) breaks it. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        PlayerInteractEvent.LeftClickBlock.Action kind = switch (action) {
            case START_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.START;
            case STOP_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.STOP;
            case ABORT_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.ABORT;
        };
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, kind)).isCanceled() || kind == PlayerInteractEvent.LeftClickBlock.Action.ABORT) return;
        // maxBuildHeight and sequence are ignored, and no mining time is tracked, so STOP breaks
        // any breakable block; Minecraft checks the player's reach, the height limit and how far
        // mining has got.
        float speed = player.level().getBlockState(pos).getDestroySpeed(player.level(), pos);
        if (kind == PlayerInteractEvent.LeftClickBlock.Action.STOP ? speed >= 0.0F || isCreative() : isCreative() || speed == 0.0F) destroyBlock(pos);
    }

    public boolean destroyBlock(BlockPos pos) {
        if (player.level().getBlockState(pos).isAir()) return false;
        // No break event is posted and the held tool is not worn down; the NeoForge server does
        // both when breaking a block.
        return player.level().destroyBlock(pos, !isCreative(), player);
    }
}
