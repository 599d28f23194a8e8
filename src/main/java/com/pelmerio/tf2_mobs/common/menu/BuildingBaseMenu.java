/*
 * Provides a slotless container menu for acting on one placed building entity (a sentry, dispenser
 * or teleporter), which it finds by entity id. The server constructor takes the entity itself, and
 * the client constructor reads the id from the network buffer and looks the entity up. On the
 * client, clickMenuButton only reports known buttons as handled. On the server it looks the entity
 * up again, checks ownership, alliance, sapping and build level, and then applies the change or
 * packs the building into a box item. The pending fields hold client preview values for the sentry
 * aggro mode and the teleporter link and exit mode. One synced data slot carries the viewer's
 * owner flag.
 */
package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BuildingBaseMenu extends AbstractContainerMenu {
    private final Level level;
    private final int entityId;
    /**
     * Cached entity that can go stale; getBuilding looks it up again by entityId, but stillValid
     * reads this field directly.
     */
    @Nullable private Entity building;
	/**
	 * Button ids 0 to 5 each select one branch of clickMenuButton.
	 */
	public static final int BTN_PICKUP = 0;
	public static final int BTN_FEED_MODE_TOGGLE = 2;
	/**
	 * Index of the owner flag inside data: 1 means the viewer owns the building, 0 means not.
	 */
	private static final int DATA_IS_OWNER = 0;
	private final net.minecraft.world.inventory.ContainerData data;
	private final net.minecraft.world.entity.player.Player viewer;
	public static final int BTN_SENTRY_AGGRO_CYCLE = 1;
	public static final int BTN_TELE_MODE_TOGGLE = 3;
	public static final int BTN_TELE_ID_DEC = 4;
	public static final int BTN_TELE_ID_INC = 5;


    // Server-side constructor
    public BuildingBaseMenu(int id, Inventory inv, Entity building) {
        super(ModMenus.BUILDING_BASE.get(), id);
        this.level = inv.player.level();
		this.viewer = inv.player;
        this.entityId = building.getId();
        this.building = building;
		// addDataSlots registers the one-value holder so the server value reaches the client menu;
		// the flag is set right away and refreshed in broadcastChanges.
		this.data = new net.minecraft.world.inventory.SimpleContainerData(1);
		this.addDataSlots(this.data);
		this.data.set(DATA_IS_OWNER, computeIsOwner(this.viewer, building) ? 1 : 0);
        // ensure pending aggro is initialized
        initPendingAggroFromEntity(inv.player);
    }

    // Client constructor (entity id read from the network buffer)
    public BuildingBaseMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(ModMenus.BUILDING_BASE.get(), id);
        this.level = inv.player.level();
		this.viewer = inv.player;
        this.entityId = buf.readVarInt();
        this.building = level.getEntity(entityId);
		// The client never writes the flag itself, so isOwnerClient reads false until the first
		// sync arrives.
		this.data = new net.minecraft.world.inventory.SimpleContainerData(1);
		this.addDataSlots(this.data);
        // ensure pending aggro is initialized
        initPendingAggroFromEntity(inv.player);
    }

    @Nullable
    public Entity getBuilding() {
        // The lookup is repeated when the entity is missing, removed or dead; it can still return
        // null when the entity is not loaded on this side.
        if (building == null || building.isRemoved() || !building.isAlive()) {
            building = level.getEntity(entityId);
        }
        return building;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Client: just report known buttons as valid
        if (buttonId == BTN_SENTRY_AGGRO_CYCLE) {
            if (level.isClientSide) return true;
            if (!(player instanceof ServerPlayer sp)) return false;
            Entity e = sp.level().getEntity(entityId);
            if (!(e instanceof AbstractSentryEntity s)) return false;
            // destroyed/destroying sentries cannot be toggled
            if (!s.isAlive()) return false;
            // Owner check
            UUID owner = s.getOwnerUuid();
            if (owner == null || !owner.equals(sp.getUUID())) return false;

            // Advance the pending ordinal
            int len = MercEntity.AggroMode.values().length;
            int cur = pendingAggroOrdinal;
            // If the pending value is unset (-1) or out of range, the count starts from the
            // sentry's current mode.
            if (cur < 0 || cur >= len) cur = s.getAggroMode().ordinal();
            // Wraps around the enum; with three modes, ordinal 2 becomes (2+1)%3 = 0. The stored
            // value lets repeated clicks keep advancing from the last mode applied.
            pendingAggroOrdinal = (cur + 1) % len;
            // apply the new mode to the sentry
            s.setAggroMode(MercEntity.AggroMode.values()[pendingAggroOrdinal]);
            return true;
        }

        if (buttonId == BTN_FEED_MODE_TOGGLE) {
            if (level.isClientSide) return true;
            if (!(player instanceof ServerPlayer sp)) return false;
            Entity e = sp.level().getEntity(entityId);
            if (!(e instanceof AbstractDispenserEntity<?> disp)) return false;
            // The dispenser toggle has no owner check: any ally may use it, as long as the
            // dispenser is not sapped and its build level is not 0.
            if (SapperHelper.isSapped(disp)) return false;
            if (disp.getBuildLevel() == 0) return false;
            if (!com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(sp, disp)) return false;
            disp.toggleFeedAnyone();
            return true;
        }

		// The teleporter buttons need both ownership and alliance, plus a live, unsapped
		// teleporter whose build level is not 0.
		if (buttonId == BTN_TELE_MODE_TOGGLE || buttonId == BTN_TELE_ID_DEC || buttonId == BTN_TELE_ID_INC) {
			if (level.isClientSide) return true;
			if (!(player instanceof ServerPlayer sp)) return false;
			Entity e = sp.level().getEntity(entityId);
			if (!(e instanceof AbstractTeleporterEntity tele)) return false;
			if (!tele.isAlive()) return false;
			UUID owner = tele.getOwnerUuid();
			if (owner == null || !owner.equals(sp.getUUID())) return false;
			if (SapperHelper.isSapped(tele)) return false;
			if (tele.getBuildLevel() == 0) return false;
			if (!com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(sp, tele)) return false;

			if (buttonId == BTN_TELE_MODE_TOGGLE) {
				tele.serverSetExitMode(!tele.isExitMode());
				return true;
			}
			// A negative link id is treated as 0. A decrement stops at 0 (0 stays 0), while an
			// increment has no upper limit (3 becomes 4).
			int id = Math.max(0, tele.getLinkId());
			if (buttonId == BTN_TELE_ID_DEC) id = Math.max(0, id - 1);
			else if (buttonId == BTN_TELE_ID_INC) id = id + 1;
			tele.serverSetLinkId(id);
			return true;
		}
		// Only button 0 (pickup) reaches the code below; any other unknown id is rejected.
		if (buttonId != BTN_PICKUP) return false;

        if (level.isClientSide) return true;
        if (!(player instanceof ServerPlayer sp)) return false;
        Entity e = sp.level().getEntity(entityId);
        // A LivingEntity is needed for the isSapped call below.
        if (!(e instanceof LivingEntity le)) return false;

        // Only our buildings, allies only, not sapped
        boolean isSentry = e instanceof AbstractSentryEntity;
        boolean isDisp = e instanceof AbstractDispenserEntity;
        boolean isTele = e instanceof AbstractTeleporterEntity;
        if (!isSentry && !isDisp && !isTele) return false;
        if (!computeIsOwner(sp, e)) return false;
        if (!com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(sp, e)) return false;
        if (com.pelmerio.tf2_mobs.common.sapper.SapperHelper.isSapped(le)) return false;
        if (isSentry) {
            AbstractSentryEntity s = (AbstractSentryEntity) e;
            if (s.getBuildLevel() == 0) return false;
        } else if (isDisp) {
            AbstractDispenserEntity<?> d = (AbstractDispenserEntity<?>) e;
            if (d.getBuildLevel() == 0) return false;
        } else {
            AbstractTeleporterEntity t = (AbstractTeleporterEntity) e;
            if (t.getBuildLevel() == 0) return false;
        }

        // Build the matching box item and pack NBT
        net.minecraft.world.item.Item boxItem = isSentry ? ModItems.SENTRY_BOX.get()
            : (isDisp ? ModItems.DISPENSER_BOX.get() : ModItems.TELEPORTER_BOX.get());
        // Packs the building's state into a box item of the matching type.
        ItemStack boxed = com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt.makePackedBox(boxItem, (MercEntity) e);
        boolean ok = sp.getInventory().add(boxed);
        // When the inventory cannot take the box, it is dropped at the player instead. The
        // building is discarded only after that, and the menu closes because its entity is gone.
        if (!ok) sp.drop(boxed, false);
        e.discard();
        sp.closeContainer();
        return true;
    }

    // Client-side UI state for preview before server sync
    private int pendingAggroOrdinal = -1;

	/**
	 * -1 marks the teleporter preview values as not yet initialized; both are filled together.
	 */
	private int pendingTeleLinkId = -1;
	private boolean pendingTeleIsExit = false;

    /**
     * Called from both constructors; on the client it fills nothing if the entity is not loaded
     * yet.
     */
    private void initPendingAggroFromEntity(Player player) {
        Entity e = player.level().getEntity(entityId);
        if (e instanceof AbstractSentryEntity s) {
            pendingAggroOrdinal = s.getAggroMode().ordinal();
        }
		if (e instanceof AbstractTeleporterEntity t) {
			pendingTeleLinkId = Math.max(0, t.getLinkId());
			pendingTeleIsExit = t.isExitMode();
		}
    }

	/**
	 * Order of choice: the pending value, then the live teleporter's link id (clamped at 0), then
	 * 0.
	 */
	public int getTeleLinkIdForUi(@Nullable Player player) {
		if (pendingTeleLinkId >= 0) return pendingTeleLinkId;
		if (player != null) {
			Entity e = player.level().getEntity(entityId);
			if (e instanceof AbstractTeleporterEntity t) {
				return Math.max(0, t.getLinkId());
			}
		}
		return 0;
	}

	public boolean isTeleExitForUi(@Nullable Player player) {
		// Prefer pending (initialized when opened, updated on click)
		if (player != null) {
			Entity e = player.level().getEntity(entityId);
			if (e instanceof AbstractTeleporterEntity t) {
				// The pending values are filled from the entity only on the first read, so earlier
				// clicks are not overwritten.
				if (pendingTeleLinkId < 0) {
					pendingTeleIsExit = t.isExitMode();
					pendingTeleLinkId = Math.max(0, t.getLinkId());
				}
			}
		}
		return pendingTeleIsExit;
	}

	public void clientToggleTeleModePreview(@Nullable Player player) {
		if (player != null) {
			Entity e = player.level().getEntity(entityId);
			if (e instanceof AbstractTeleporterEntity t) {
				if (pendingTeleLinkId < 0) {
					pendingTeleLinkId = Math.max(0, t.getLinkId());
					pendingTeleIsExit = t.isExitMode();
				}
			}
		}
		// If no teleporter was ever found, this flips the default of false.
		pendingTeleIsExit = !pendingTeleIsExit;
	}

	public void clientTeleIdDecPreview(@Nullable Player player) {
		if (player != null) {
			Entity e = player.level().getEntity(entityId);
			if (e instanceof AbstractTeleporterEntity t) {
				if (pendingTeleLinkId < 0) {
					pendingTeleLinkId = Math.max(0, t.getLinkId());
					pendingTeleIsExit = t.isExitMode();
				}
			}
		}
		// A pending -1 is raised to 0 before the step, so the result never goes below 0: 0 gives
		// 0, and 5 gives 4.
		int cur = Math.max(0, pendingTeleLinkId);
		pendingTeleLinkId = Math.max(0, cur - 1);
	}

	public void clientTeleIdIncPreview(@Nullable Player player) {
		if (player != null) {
			Entity e = player.level().getEntity(entityId);
			if (e instanceof AbstractTeleporterEntity t) {
				if (pendingTeleLinkId < 0) {
					pendingTeleLinkId = Math.max(0, t.getLinkId());
					pendingTeleIsExit = t.isExitMode();
				}
			}
		}
		int cur = Math.max(0, pendingTeleLinkId);
		// Starting from an unset -1, the result is 1, because -1 is first raised to 0.
		pendingTeleLinkId = cur + 1;
	}

    public MercEntity.AggroMode getAggroModeForUi(@Nullable Player player) {
        // NEUTRAL is the fallback both without a player and when the entity is not a sentry.
        if (player == null) return MercEntity.AggroMode.NEUTRAL;
        Entity e = player.level().getEntity(entityId);
        if (e instanceof AbstractSentryEntity s) {
            int len = MercEntity.AggroMode.values().length;
            int v = pendingAggroOrdinal;
            // A valid pending ordinal wins over the entity's mode, so the preview shows before the
            // server syncs.
            if (v >= 0 && v < len) return MercEntity.AggroMode.values()[v];
            return s.getAggroMode();
        }
        return MercEntity.AggroMode.NEUTRAL;
    }

    // Cycle immediate client preview
    public void clientCycleAggroPreview(@Nullable Player player) {
        int len = MercEntity.AggroMode.values().length;
        int cur = pendingAggroOrdinal;
        if (cur < 0 || cur >= len) {
            if (player != null) {
                Entity e = player.level().getEntity(entityId);
                if (e instanceof AbstractSentryEntity s) cur = s.getAggroMode().ordinal();
            }
            // With no sentry and no valid pending value, counting starts at 0, so the first click
            // sets ordinal 1.
            if (cur < 0 || cur >= len) cur = 0;
        }
        pendingAggroOrdinal = (cur + 1) % len;
    }

    @Override
    public boolean stillValid(Player player) {
        // 80^2 = 6400 squared distance limit
        if (building == null || !building.isAlive()) return false;
        if (building.distanceToSqr(player) > 80*80) return false;
        return true;
    }

	@Override
	public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Ownership is recomputed on every broadcast, server side only, so a change of owner
		// reaches the viewer's flag.
		if (!level.isClientSide) {
			Entity e = level.getEntity(entityId);
			this.data.set(DATA_IS_OWNER, computeIsOwner(this.viewer, e) ? 1 : 0);
		}
	}

	/**
	 * A sentry compares its owner UUID directly, while dispensers and teleporters use isOwnedBy.
	 * Any other entity, or a null argument, gives false.
	 */
	private static boolean computeIsOwner(net.minecraft.world.entity.player.Player p, @Nullable Entity e) {
		if (p == null || e == null) return false;
		if (e instanceof AbstractSentryEntity s) {
			var owner = s.getOwnerUuid();
			return owner != null && owner.equals(p.getUUID());
		}
		if (e instanceof AbstractDispenserEntity<?> d) {
			return d.isOwnedBy(p.getUUID());
		}
		if (e instanceof AbstractTeleporterEntity t) {
			return t.isOwnedBy(p.getUUID());
		}
		return false;
	}

	public boolean isOwnerClient() {
		// This is the synced flag; only the server computes it.
		return this.data.get(DATA_IS_OWNER) != 0;
	}
}
