// Stand-in for the host API net.minecraft.world.level.block.entity.JukeboxBlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    /**
     * Never saved or loaded here; the game stores the record in NBT.
     */
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer jukeboxSongPlayer;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        this.jukeboxSongPlayer = new JukeboxSongPlayer(this::setChanged, pos);
    }

    public JukeboxSongPlayer getSongPlayer() { return jukeboxSongPlayer; }
    public ItemStack getTheItem() { return item; }

    public void setTheItem(ItemStack stack) {
        this.item = stack;
        if (level != null) {
            BlockState st = level.getBlockState(worldPosition);
            if (st.hasProperty(JukeboxBlock.HAS_RECORD)) level.setBlock(worldPosition, st.setValue(JukeboxBlock.HAS_RECORD, !stack.isEmpty()), 3);
            if (stack.isEmpty()) jukeboxSongPlayer.stop(level, st);
            else net.minecraft.world.item.JukeboxSong.fromStack(level.registryAccess(), stack).ifPresent(song -> jukeboxSongPlayer.play(level, song));
        }
        setChanged();
    }

    public ItemStack removeTheItem() { ItemStack s = item; setTheItem(ItemStack.EMPTY); return s; }

    public static void tick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, JukeboxBlockEntity be) {
        be.jukeboxSongPlayer.tick(level, state);
    }
}
