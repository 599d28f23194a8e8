/*
 * Renders the reanimator item and chooses a red or blue texture on every texture lookup. The team
 * is read first from the stack being drawn. If that gives no RED or BLU team, the local player's
 * team is used. If neither gives RED or BLU, the result is RED.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.ReanimatorItemModel;
import com.pelmerio.tf2_mobs.common.item.ReanimatorItem;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 复活印章物品渲染器
 * - 根据存储的队伍（RED/BLU）切换纹理；若未绑定则回退到当前客户端会话的阵营（RED/BLU），最后兜底RED。
 */
public class ReanimatorItemRenderer extends GeoItemRenderer<ReanimatorItem> {
	private static final ResourceLocation RED_TEXTURE = ResourceLocation
			.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_reanimator.png");
	private static final ResourceLocation BLU_TEXTURE = ResourceLocation
			.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_reanimator.png");

	public ReanimatorItemRenderer() {
		super(new ReanimatorItemModel());
	}

	@Override
	public ResourceLocation getTextureLocation(ReanimatorItem animatable) {
		// Only BLU maps to the blue texture; every other result uses red.
		Tf2Team team = resolveTeam();
		return team == Tf2Team.BLU ? BLU_TEXTURE : RED_TEXTURE;
	}

	private Tf2Team resolveTeam() {
		// This is the stack the base renderer is currently drawing. When it is null or empty, the
		// stored-team check is skipped.
		ItemStack stack = currentItemStack;
		if (stack != null && !stack.isEmpty()) {
			Tf2Team stored = ReanimatorItem.getStoredTeam(stack);
			// A stored team that is neither RED nor BLU counts as unbound and falls through to the
			// player check.
			if (stored.isRedOrBlu()) {
				return stored;
			}
		}

		// The client player is null when no world is loaded, so the renderer falls back to RED
		// there.
		Player player = Minecraft.getInstance().player;
		if (player != null) {
			Tf2Team mine = Tf2Teams.getTeam(player);
			if (mine.isRedOrBlu()) {
				return mine;
			}
		}

		return Tf2Team.RED;
	}
}
