/*
 * Makes Entity.isInvisible return true on the client while a disguise is being rendered, or for
 * any player who is fully or semi cloaked. In every other case the vanilla check runs unchanged.
 */
package com.pelmerio.tf2_mobs.mixin.client;

import com.pelmerio.tf2_mobs.client.DisguiseRenderInvisibility;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class Entity_IsInvisibleMixin {

    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void tf2mobs$watchInvisibility(CallbackInfoReturnable<Boolean> cir) {

        if (DisguiseRenderInvisibility.active()) {
            cir.setReturnValue(true);
            return;
        }

        if ((Object) this instanceof Player player) {

            // Semi-cloaked players count as invisible here, while isInvisibleTo reports them as
            // visible to the viewer.
            if (CloakUtil.isFullyInvisible(player) || CloakUtil.isSemiInvisible(player)) {
                cir.setReturnValue(true);
            }

        }
    }
}
