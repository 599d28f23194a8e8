/*
 * Shows a team-choice screen with no slots that stays valid only while the player has no team. On
 * the server, the RED or BLU button assigns that team and closes the screen.
 */
package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TeamSelectMenu extends AbstractContainerMenu {
	public static final int BTN_RED = 0;
	public static final int BTN_BLU = 1;

	public TeamSelectMenu(int containerId, Inventory inventory) {
		super(ModMenus.TEAM_SELECT.get(), containerId);
	}

	@Override
	public boolean stillValid(Player player) {
		// This turns false as soon as a team is set, so the screen cannot stay open after a
		// choice.
		return Tf2Teams.getTeam(player) == Tf2Team.NONE;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// The client only acknowledges the press, and the team is assigned on the server.
		if (player.level().isClientSide) return true;

		if (player instanceof ServerPlayer sp) {
			// Already chosen — no-op and close
			if (Tf2Teams.getTeam(player) != Tf2Team.NONE) {
				sp.closeContainer();
				return false;
			}

			if (id == BTN_RED) {
				Tf2Teams.setTeam(player, Tf2Team.RED);
				sp.closeContainer();
				return true;
			}
			if (id == BTN_BLU) {
				Tf2Teams.setTeam(player, Tf2Team.BLU);
				sp.closeContainer();
				return true;
			}
			// Any other button id is rejected, and the screen stays open.
			return false;
		}
		return false;
	}
}
