// Stand-in for the host API software.bernie.geckolib.animatable.client.GeoRenderProvider, written from the mod's calls.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface GeoRenderProvider {
    default BlockEntityWithoutLevelRenderer getGeoItemRenderer() { return null; }

    default <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(T livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
                                                                          HumanoidModel<T> original) { return null; }
}
