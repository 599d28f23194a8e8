// Stand-in for the host API software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer, written from the mod's calls.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Draws no armor, since it keeps the empty renderForBone; GeckoLib renders the armor stack each
 * bone returns.
 */
public class ItemArmorGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    public ItemArmorGeoLayer(GeoRenderer<T> geoRenderer) { super(geoRenderer); }

    protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) { return null; }
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, T animatable) { return EquipmentSlot.CHEST; }
    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable, HumanoidModel<?> baseModel) {
        return baseModel.body;
    }
}
