// Stand-in for the host API net.minecraft.client.renderer.entity.player.PlayerRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity.player;

import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean useSlimModel) {
        // Empty part map and no layers; the game bakes the player model and adds armor layers.
        super(context, new PlayerModel<>(new ModelPart(Map.of()), useSlimModel), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) { return entity.getSkin().texture(); }
}
