/*
 * Overrides Entity.isInvisibleTo on the client so that disguise rendering and cloak state decide
 * whether a viewer sees the entity. Non-players outside disguise rendering, and uncloaked players,
 * fall through to the vanilla check.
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
public abstract class Entity_IsInvisibleToMixin {

    @Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
    private void tf2mobs$watchInvisibleTo(Player viewer, CallbackInfoReturnable<Boolean> cir) {

        // While a disguise is being rendered, treat the entity as visible
        if (DisguiseRenderInvisibility.active()) {
            cir.setReturnValue(false);
            return;
        }

        if ((Object) this instanceof Player player) {

            // Fully cloaked players are invisible to the viewer
            if (CloakUtil.isFullyInvisible(player)) {
                cir.setReturnValue(true);
                // This return stops the semi-invisible branch below from replacing true with
                // false.
                return;
            }

            // Semi-invisible is visible
            if (CloakUtil.isSemiInvisible(player)) {
                // Because isInvisible returns true for this player, the player counts as invisible
                // in general but is still shown to viewers.
                cir.setReturnValue(false);
            }
        }
    }
}
