// Stand-in for the host API software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer, written from the mod's calls.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Draws no item or block, since it keeps the empty renderForBone; GeckoLib renders whatever stack
 * or block a bone returns.
 */
public class BlockAndItemGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public BlockAndItemGeoLayer(GeoRenderer<T> renderer) { super(renderer); }

    protected ItemStack getStackForBone(GeoBone bone, T animatable) { return null; }
    protected BlockState getBlockForBone(GeoBone bone, T animatable) { return null; }
    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) { return ItemDisplayContext.NONE; }
}
