/*
 * Builds a 27-slot storage screen tied to a scout entity, with the player's inventory and hotbar
 * below it. The scout is found by its numeric entity id in the opening player's level. The client
 * constructor reads that id from the opening packet, and the server takes it from the scout, so
 * both sides resolve the same entity. Validity checks and button presses both require a living
 * scout owned by the player. The back button reopens the base menu for the same scout, sending the
 * id the same way.
 */
package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Chest-like storage for Scouts (27 slots = single chest).
 * Owner-gated. Includes a "Back" button to return to MercBaseMenu.
 */
public class ScoutStorageMenu extends AbstractContainerMenu {
	/**
	 * Entity id, not UUID. The scout is looked up again on every validity check and button press
	 * rather than being held here.
	 */
	private final int mercId;
	private final Container storage;

	public static final int BTN_BACK_TO_BASE = 0;

	public ScoutStorageMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
		// entity id written by the opener
		this(containerId, playerInv, buf.readVarInt());
	}

	public ScoutStorageMenu(int containerId, Inventory playerInv, AbstractScoutEntity scout) {
		this(containerId, playerInv, scout.getId());
	}

	private ScoutStorageMenu(int containerId, Inventory playerInv, int mercId) {
		super(ModMenus.SCOUT_STORAGE.get(), containerId);
		this.mercId = mercId;

		// Falls back to an empty 27-slot container, backed by no scout, when no scout with that id
		// is present in this level, so the slot layout is built either way.
		Container st = new SimpleContainer(27);
		Entity e = playerInv.player.level().getEntity(mercId);
		if (e instanceof AbstractScoutEntity scout) st = scout.getScoutStorage();
		this.storage = st;

		// 3x9 grid geometry
		final int left = 8;    // slot X start
		final int top  = 18;   // slot Y start
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// The container index runs row by row: row 2, col 3 gives 21, drawn at x 62, y 54.
				int idx = col + row * 9;
				this.addSlot(new Slot(this.storage, idx, left + col * 18, top + row * 18));
			}
		}

		// Standard player inventory (+ hotbar): place inventory grid at y=85, hotbar at y=143
		addPlayerInventory(playerInv, 8, 85);
	}

	public int getMercId() { return mercId; }

	@Nullable
	public AbstractScoutEntity getScout(Player player) {
		Entity e = player.level().getEntity(mercId);
		return (e instanceof AbstractScoutEntity s) ? s : null;
	}

	@Override
	public boolean stillValid(Player player) {
		AbstractScoutEntity s = getScout(player);
		if (s == null || !s.isAlive()) return false;
		UUID owner = s.getOwnerUUID();
		if (owner == null || !owner.equals(player.getUUID())) return false;
		// Keep the player reasonably close to the merc
		return player.distanceToSqr(s) <= 80.0 * 80.0;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// CLIENT: just acknowledge; never send UI-opening packets from here.
		if (player.level().isClientSide) {
			return true;
		}

		AbstractScoutEntity s = getScout(player);
		if (s == null || !s.isAlive()) return false;

		UUID owner = s.getOwnerUUID();
		if (owner == null || !owner.equals(player.getUUID())) {
			return false;
		}

		if (id == BTN_BACK_TO_BASE) {
			// The buffer writer sends the scout's entity id for the client side of the new menu.
			if (player instanceof ServerPlayer sp) {
				// Open MercBaseMenu for this same entity
				sp.openMenu(
						new SimpleMenuProvider(
								(pid, pinv, p) -> new MercBaseMenu(pid, pinv, s),
								s.getDisplayName()
						),
						buf -> buf.writeVarInt(s.getId())
				);
			}
			return true;
		}

		return super.clickMenuButton(player, id);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		ItemStack empty = ItemStack.EMPTY;
		Slot slot = this.slots.get(index);
		if (slot == null || !slot.hasItem()) return empty;

		ItemStack stackInSlot = slot.getItem();
		ItemStack copy = stackInSlot.copy();

		// Our indices:
		// Storage slots: 0..26  (container)
		// Player main inventory: 27..53
		// Player hotbar: 54..62
		final int STORAGE_START = 0;
		final int STORAGE_END_EXCL = 27;
		final int PLAYER_INV_START = 27;
		final int PLAYER_INV_END_EXCL = 54;
		final int HOTBAR_START = 54;
		final int HOTBAR_END_EXCL = 63;

		if (index >= 0 && index < STORAGE_END_EXCL) {
			// Shift from storage to player inventory (filled from the hotbar end)
			if (!this.moveItemStackTo(stackInSlot, PLAYER_INV_START, HOTBAR_START + 9, true)) return empty;
		} else if (index >= PLAYER_INV_START && index < HOTBAR_START + 9) {
			// Shift from player into storage
			if (!this.moveItemStackTo(stackInSlot, STORAGE_START, STORAGE_END_EXCL, false)) return empty;
		} else {
			return empty;
		}

		if (stackInSlot.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();

		// If nothing moved, returning empty tells the caller to stop repeating the shift-click.
		// Otherwise the copy taken before the move reports the stack that was moved.
		if (stackInSlot.getCount() == copy.getCount()) return empty;

		slot.onTake(player, stackInSlot);
		return copy;
	}

	private void addPlayerInventory(Inventory inv, int left, int top) {
		// Main 3x9
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// The +9 skips the player's hotbar indices 0..8, so row 0, col 0 maps to inventory
				// index 9 and menu slot 27. The hotbar loop below then adds indices 0..8 as menu
				// slots 54..62.
				int slotIndex = col + row * 9 + 9;
				this.addSlot(new net.minecraft.world.inventory.Slot(inv, slotIndex, left + col * 18, top + row * 18));
			}
		}
		// Hotbar
		int hotbarY = top + 58;
		for (int col = 0; col < 9; col++) {
			this.addSlot(new net.minecraft.world.inventory.Slot(inv, col, left + col * 18, hotbarY));
		}
	}
}
