/*
 * Makes the entity hovered through the team tablet render with the glowing outline on the client.
 * It does this by overriding Minecraft.shouldEntityAppearGlowing for that one entity id.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import com.pelmerio.tf2_mobs.client.TeamTabletHoverOutlineClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class Minecraft_ShouldEntityAppearGlowingMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void tf2mobs$tabletHoverMakesEntityGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        int id = TeamTabletHoverOutlineClient.getHoveredEntityId();
        // An id of -1 means nothing is hovered. On any mismatch the vanilla result stands, because
        // the callback is only forced to true and never to false.
        if (id != -1 && entity != null && entity.getId() == id) {
            cir.setReturnValue(true);
        }
    }
}
