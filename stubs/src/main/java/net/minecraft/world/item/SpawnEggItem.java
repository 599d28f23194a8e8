// Stand-in for the host API net.minecraft.world.item.SpawnEggItem, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<?> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    protected EntityType<?> getDefaultType() { return defaultType; }
    /**
     * Always the constructor's type; vanilla first reads a type from the stack's entity_data
     * component.
     */
    public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }
    public int getColor(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        // Always spawns beside the clicked face; vanilla also sets a clicked spawner's type.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (getType(stack).spawn(server, stack, context.getPlayer(), pos, MobSpawnType.SPAWN_EGG, true, false) != null
                && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)) stack.shrink(1);
        return InteractionResult.CONSUME;
    }
}
