/*
 * Gives GeckoLib one shared geometry and animation for the sentry, dispenser and teleporter box
 * items, and picks a red or blu texture on each render. The texture lookup first resolves a team
 * from the stack being drawn, which it takes from ToolboxItemRenderContext, then chooses the
 * texture by the item's concrete class. The stack has to come from that context because the
 * animatable argument is the item itself, shared by all its stacks and holding no per-stack data.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import com.pelmerio.tf2_mobs.client.render.item.ToolboxItemRenderContext;
import com.pelmerio.tf2_mobs.common.item.DispenserBoxItem;
import com.pelmerio.tf2_mobs.common.item.SentryBoxItem;
import com.pelmerio.tf2_mobs.common.item.TeleporterBoxItem;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class ToolboxItemModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/toolbox_item.geo.json");
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/toolbox_item.animation.json");

    /**
     * There are six textures, one for each box type and team; the red sentry one also serves as
     * the fallback.
     */
    private static final ResourceLocation TEX_SENTRY_RED = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/red_sentrybox_item.png");
    private static final ResourceLocation TEX_SENTRY_BLU = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/blu_sentrybox_item.png");
    private static final ResourceLocation TEX_DISP_RED = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/red_dispenserbox_item.png");
    private static final ResourceLocation TEX_DISP_BLU = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/blu_dispenserbox_item.png");
    private static final ResourceLocation TEX_TELE_RED = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/red_teleporterbox_item.png");
    private static final ResourceLocation TEX_TELE_BLU = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/blu_teleporterbox_item.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Team comes from the stack's packed building data, else from the local player's team
        ItemStack stack = ToolboxItemRenderContext.get();
        // RED is kept unless one of the sources below names BLU.
        Tf2Team team = Tf2Team.RED;
        // Packed building data takes priority over the player's team, so a box whose packed team
        // is BLU renders blu even in a RED player's hand. RED's id is passed as the value to use
        // when no team id is stored.
        if (!stack.isEmpty() && Tf2BuildingBoxNbt.hasPackedData(stack)) {
            team = Tf2Team.fromId(Tf2BuildingBoxNbt.getPackedTeamId(stack, Tf2Team.RED.id));
        } else {
            Minecraft minecraft = Minecraft.getInstance();
            // With no local player, for example before a world is loaded, the team stays RED.
            if (minecraft.player != null) {
                Tf2Team playerTeam = Tf2Teams.getTeam(minecraft.player);
                // Only BLU changes the default; a player on any other team still sees RED.
                if (playerTeam == Tf2Team.BLU) {
                    team = Tf2Team.BLU;
                }
            }
        }
        boolean blu = team == Tf2Team.BLU;
        if (animatable instanceof SentryBoxItem) {
            return blu ? TEX_SENTRY_BLU : TEX_SENTRY_RED;
        }
        if (animatable instanceof DispenserBoxItem) {
            return blu ? TEX_DISP_BLU : TEX_DISP_RED;
        }
        if (animatable instanceof TeleporterBoxItem) {
            return blu ? TEX_TELE_BLU : TEX_TELE_RED;
        }
        // Any other item type ends up here and gets the red sentry texture, even if its stack
        // holds packed BLU data.
        return TEX_SENTRY_RED;
    }
}
