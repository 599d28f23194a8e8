package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.advancement.MercAdvancementChecks;
import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.ai.SandvichShareManager;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.SoundUtil;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

/**
 * Mercenary management menu.
 *
 * <p>It contains:
 * <ul>
 *   <li>an input slot for the merc's ammo supply item (only accepts the configured item)</li>
 *   <li>four armor slots (owner or creative only)</li>
 *   <li>a payment slot for the hire item</li>
 *   <li>the player inventory and hotbar</li>
 *   <li>buttons for hiring, order mode, aggro mode, special toggles, engineer actions and leveling</li>
 * </ul></p>
 */
public class MercBaseMenu extends AbstractContainerMenu {
    private final int mercId;

    /**
     * Armor slots for the merc (helmet/chest/legs/boots).
     * Only the owner (or a creative-mode player) may insert or remove items.
     */
    @Nullable
    private final MercArmorContainer mercArmor;

    // Button IDs (must match the server-side handler).
    public static final int BTN_HIRE_TOGGLE = 0;

    public int getMercId() {
        return mercId;
    }

    private final Container ammoSupply;

    // Payment tray: player inserts the configured hire item here. Server consumes on hire.
    private final SimpleContainer payment = new SimpleContainer(1);

    // Button IDs (server-side authoritative).
    public static final int BTN_ORDER_CYCLE = 1;
    public static final int BTN_AGGRO_CYCLE = 2;

    public MercBaseMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInv, buf.readVarInt());
    }

    public MercBaseMenu(int containerId, Inventory playerInv, MercEntity merc) {
        this(containerId, playerInv, merc.getId());
    }

    /**
     * Both public constructors funnel here. The network form reads the entity id as a VarInt, so
     * the server must write the same id when it opens the menu.
     */
    private MercBaseMenu(int containerId, Inventory playerInv, int mercId) {
        super(ModMenus.MERC_BASE.get(), containerId);
        this.mercId = mercId;

        Container supply;
        // The merc is looked up by numeric entity id in the opener's level. If the lookup fails,
        // the menu keeps working with a throwaway container instead of failing.
        var ammoEntity = playerInv.player.level().getEntity(mercId);
        if (ammoEntity instanceof MercEntity ammoMerc) {
            supply = ammoMerc.getAmmoSupplyInv();
        } else {
            // Fallback (empty 1-slot container) so the menu remains valid even if the entity lookup fails.
            supply = new SimpleContainer(1);
        }
        this.ammoSupply = supply;

        final Container finalSupply = ammoSupply;
        // Slot 0 is always the ammo slot, whether or not the merc was found, so quickMoveStack can
        // treat index 0 as fixed.
        this.addSlot(new Slot(finalSupply, 0, 75, 60) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The merc is resolved again on every placement check. A merc that has despawned
                // or left the level makes the slot reject everything.
                MercEntity merc = MercBaseMenu.this.getMerc(playerInv.player);
                if (merc == null) return false;
                return stack.is(merc.ammoSupplyItem());
            }

            // Allow up to one full stack (64) in the slot.
            @Override
            public int getMaxStackSize() {
                return 64;
            }
        });

        // Add 4 merc armor slots on the left side of the GUI.
        // Base slot 0 is the ammo supply, so armor slots start at 1 ... 4.
        MercArmorContainer armor = null;
        // Armor slots are only added when the entity resolves. Without them the payment slot is
        // index 1 instead of 5, and quickMoveStack derives its ranges from mercArmor being null.
        var e = playerInv.player.level().getEntity(mercId);
        if (e instanceof MercEntity merc) {
            armor = new MercArmorContainer(merc);

            // The armor column starts at (6, 6) and steps 18 pixels per slot: helmet at y 6, chest
            // 24, legs 42, boots 60.
            int ax = 6;
            int ay = 6;

            // Helmet (top)
            this.addSlot(new MercArmorSlot(armor, 0, ax, ay + 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Placement is checked against the menu's own player, and pickup against the
                    // clicking player. Both require owner or creative, on top of MercArmorSlot's
                    // own rules.
                    return MercBaseMenu.this.canEditMercArmor(playerInv.player) && super.mayPlace(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return MercBaseMenu.this.canEditMercArmor(player) && super.mayPickup(player);
                }
            });

            // Chest
            this.addSlot(new MercArmorSlot(armor, 1, ax, ay + 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return MercBaseMenu.this.canEditMercArmor(playerInv.player) && super.mayPlace(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return MercBaseMenu.this.canEditMercArmor(player) && super.mayPickup(player);
                }
            });

            // Legs
            this.addSlot(new MercArmorSlot(armor, 2, ax, ay + 36) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return MercBaseMenu.this.canEditMercArmor(playerInv.player) && super.mayPlace(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return MercBaseMenu.this.canEditMercArmor(player) && super.mayPickup(player);
                }
            });

            // Boots
            this.addSlot(new MercArmorSlot(armor, 3, ax, ay + 54) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return MercBaseMenu.this.canEditMercArmor(playerInv.player) && super.mayPlace(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return MercBaseMenu.this.canEditMercArmor(player) && super.mayPickup(player);
                }
            });
        }
        this.mercArmor = armor;

        // Add payment slot near the hire button (right side).
        this.addSlot(new Slot(payment, 0, 199, 5) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                MercEntity merc = MercBaseMenu.this.getMerc(playerInv.player);
                if (merc == null) return false;
                if (!merc.canBeHired()) return false;
                return stack.is(merc.hireItem());
            }

            @Override
            public int getMaxStackSize() {
                return 64;
            }
        });

        // The player inventory rows start at y 140, and the hotbar sits 58 pixels lower at y 198.
        this.addPlayerInventory(playerInv, 8, 140);

        // Initialize aggro preview to current value so first click -> next value
        MercEntity initMerc = this.getMerc(playerInv.player);
        // Seeding the pending ordinal with the current mode means the first cycle click moves to
        // the next mode instead of jumping to ordinal 0.
        if (initMerc != null) {
            pendingAggroOrdinal = initMerc.getAggroMode().ordinal();
        }
    }

    @Nullable
    public MercEntity getMerc(Player player) {
        Level lvl = player.level();
        var e = lvl.getEntity(mercId);
        return e instanceof MercEntity m ? m : null;
    }

    @Override
    public boolean stillValid(Player player) {
        MercEntity m = this.getMerc(player);
        // 6400 is 80 squared, so this compares squared distances and avoids a square root. A dead
        // or missing merc also closes the menu.
        return m != null && m.isAlive() && player.distanceToSqr(m) <= 6400.0; // 80 blocks
    }

    @Override
    public void removed(Player player) {
        // Apply the pending aggro selection on the server when the owner closes the menu
        if (!player.level().isClientSide()) {
            MercEntity merc = this.getMerc(player);
            if (merc != null && merc.isAlive()) {
                UUID owner = merc.getOwnerUUID();
                boolean mine = owner != null && owner.equals(player.getUUID());
                if (mine) {
                    int len = MercEntity.AggroMode.values().length;
                    // The bounds check skips the unset value -1, so closing without cycling leaves
                    // the mode unchanged.
                    if (pendingAggroOrdinal >= 0 && pendingAggroOrdinal < len) {
                        merc.setAggroMode(MercEntity.AggroMode.values()[pendingAggroOrdinal]);
                    }
                }
            }
        }
        super.removed(player);
        // Whatever is still in the payment tray goes back to the player. Payment that was already
        // consumed by a hire is not refunded here.
        this.clearContainer(player, payment);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack empty = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return empty;

        ItemStack stackInSlot = slot.getItem();
        ItemStack copy = stackInSlot.copy();

        // Slot layout:
        // 0 = ammo supply
        // 1..4 = merc armor (helmet/chest/legs/boots), only if the merc was found
        // 5 = hire slot (1 without armor slots)
        // then player inventory (27) + hotbar (9)
        final int AMMO_SLOT = 0;
        final boolean hasArmor = this.mercArmor != null;
        final int ARMOR_START = 1;
        final int ARMOR_END_EXCL = hasArmor ? (ARMOR_START + 4) : ARMOR_START; // exclusive
        final int HIRE_SLOT = hasArmor ? (ARMOR_END_EXCL) : (ARMOR_START + 0);
        final int PLAYER_INV_START = HIRE_SLOT + 1;
        final int PLAYER_INV_END_EXCL = PLAYER_INV_START + 27;
        final int HOTBAR_START = PLAYER_INV_END_EXCL;
        final int HOTBAR_END_EXCL = HOTBAR_START + 9;

        MercEntity merc = this.getMerc(player);
        final BooleanSupplier moveToPlayer = () -> this.moveItemStackTo(stackInSlot, PLAYER_INV_START, HOTBAR_END_EXCL, false);

        // 1) Shift-click FROM any merc-owned slot -> player inventory
        final boolean fromAmmo = index == AMMO_SLOT;
        final boolean fromHire = index == HIRE_SLOT;
        final boolean fromArmor = hasArmor && index >= ARMOR_START && index < ARMOR_END_EXCL;

        if (fromAmmo || fromHire || fromArmor) {
            // Armor slots are only extractable by the owner (already enforced on pickup).
            if (fromArmor && !this.canEditMercArmor(player)) return empty;
            if (!moveToPlayer.getAsBoolean()) return empty;
            // This notifies the slot of the moved amount, like the vanilla quick-move pattern.
            slot.onQuickCraft(stackInSlot, copy);
        } else {
            // 2) Shift-click FROM player inventory -> appropriate merc slot
            // If clicking a player inventory slot, we try to move into:
            //  - armor slots if this is a valid wearable item (owner-only)
            //  - ammo slot if item matches
            //  - hire slot if item matches hire item
            // Otherwise swap between player inv and hotbar like vanilla.
            if (index >= PLAYER_INV_START && index < HOTBAR_END_EXCL) {
                // With no resolved merc, no target slot can be validated, so shift-clicks from the
                // inventory do nothing at all.
                if (merc == null) return empty;

                // Auto-equip wearable gear into the matching merc slot to make quick-move intuitive.
                if (hasArmor && this.canEditMercArmor(player)) {
                    EquipmentSlot equipmentSlot = merc.getEquipmentSlotForItem(stackInSlot);
                    int targetArmorIndex = switch (equipmentSlot) {
                        case HEAD -> ARMOR_START + 0;
                        case CHEST -> ARMOR_START + 1;
                        case LEGS -> ARMOR_START + 2;
                        case FEET -> ARMOR_START + 3;
                        default -> -1;
                    };
                    if (targetArmorIndex >= ARMOR_START) {
                        Slot armorSlot = this.slots.get(targetArmorIndex);
                        // A stack only goes into an empty armor slot. An occupied slot is never
                        // swapped, and the item falls through to the ammo, hire and inventory
                        // rules.
                        if (armorSlot.mayPlace(stackInSlot) && !armorSlot.hasItem()) {
                            if (!this.moveItemStackTo(stackInSlot, targetArmorIndex, targetArmorIndex + 1, false)) {
                                return ItemStack.EMPTY;
                            }
                        }
                    }
                }

                // If it was equipped above, stackInSlot is now empty.
                if (stackInSlot.isEmpty()) {
                    // A fully equipped stack returns here, skipping the count comparison at the
                    // end.
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, copy);
                    return copy;
                }

                // Ammo first
                if (stackInSlot.is(merc.ammoSupplyItem())) {
                    if (!this.moveItemStackTo(stackInSlot, AMMO_SLOT, AMMO_SLOT + 1, false)) return empty;
                }
                // Hire slot second
                else if (merc.canBeHired() && stackInSlot.is(merc.hireItem())) {
                    if (!this.moveItemStackTo(stackInSlot, HIRE_SLOT, HIRE_SLOT + 1, false)) return empty;
                } else {
                    // Preserve normal vanilla transfer behavior between player inventory and hotbar.
                    if (index < PLAYER_INV_END_EXCL) {
                        // player inv -> hotbar
                        if (!this.moveItemStackTo(stackInSlot, HOTBAR_START, HOTBAR_END_EXCL, false)) return empty;
                    } else {
                        // hotbar -> player inv
                        if (!this.moveItemStackTo(stackInSlot, PLAYER_INV_START, PLAYER_INV_END_EXCL, false)) return empty;
                    }
                }
            } else {
                // Slot id doesn't match known ranges
                return empty;
            }
        }

        // 3) Update slot contents like vanilla
        if (stackInSlot.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // If nothing moved, returning EMPTY stops the caller's quick-move loop from repeating.
        if (stackInSlot.getCount() == copy.getCount()) return empty;
        slot.onTake(player, stackInSlot);
        return copy;
    }

    private boolean canEditMercArmor(Player player) {
        if (player == null) return false;
        // Creative mode can always edit
        if (player.getAbilities().instabuild) return true;

        MercEntity merc = this.getMerc(player);
        if (merc == null || !merc.isAlive()) return false;

        UUID owner = merc.getOwnerUUID();
        return owner != null && owner.equals(player.getUUID());
    }

    private void addPlayerInventory(Inventory inv, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the main rows, and 0–8 are the hotbar, matching
                // Inventory's slot numbering.
                this.addSlot(new Slot(inv, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }

        int hotbarY = top + 58;
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inv, col, left + col * 18, hotbarY));
        }
    }

    // Pending aggro mode selection; cycled by the button and applied on the server when the menu closes
    private int pendingAggroOrdinal = -1;

    /**
     * Returns the pending aggro mode if one is selected, otherwise the merc's current aggro mode.
     */
    public MercEntity.AggroMode getAggroModeForUi(Player player) {
        MercEntity merc = this.getMerc(player);
        // NEUTRAL is only a label fallback used when the merc can't be found.
        if (merc == null) return MercEntity.AggroMode.NEUTRAL;
        int len = MercEntity.AggroMode.values().length;
        int ppreview = pendingAggroOrdinal;
        if (ppreview >= 0 && ppreview < len) return MercEntity.AggroMode.values()[ppreview];
        return merc.getAggroMode();
    }

    /**
     * Client-side: cycle the preview aggro ordinal for label rendering only.
     */
    public void clientCycleAggroPreview(@Nullable Player player) {
        int len = MercEntity.AggroMode.values().length;
        int cur = pendingAggroOrdinal;
        // An unset or out-of-range pending value falls back to the merc's current mode, then to 0,
        // before advancing. Wrapping with % keeps the result in range.
        if (cur < 0 || cur >= len) {
            if (player != null) {
                MercEntity merc = this.getMerc(player);
                if (merc != null) cur = merc.getAggroMode().ordinal();
            }
            if (cur < 0 || cur >= len) cur = 0;
        }
        pendingAggroOrdinal = (cur + 1) % len;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client side: do nothing; returning true indicates the click was consumed locally.
        if (player.level().isClientSide) {
            // The client returns true so the click is sent on to the server. It changes no state
            // here, and any preview cycling is done separately by clientCycleAggroPreview.
            return true;
        }

        MercEntity merc = this.getMerc(player);
        if (merc == null || !merc.isAlive()) return false;

        // Hire toggle: authoritative server-side logic. Requires the player to place the
        // required payment item into the payment slot and then click BTN_HIRE_TOGGLE.
        if (id == BTN_HIRE_TOGGLE) {
            if (!merc.canBeHired()) return false;
            if (!Tf2Teams.areAllies(player, merc)) return false;
            // The cost is initialized before it is read. A cost of zero or less blocks hiring, so
            // an unset cost can never mean a free merc.
            merc.ensureHireCostInitialized();
            int cost = merc.getHireCost();
            if (cost <= 0) return false;

            UUID ownerId = merc.getOwnerUUID();
            UUID me = player.getUUID();
            // If the owner presses the same button, the merc is dismissed with a refund instead of
            // being hired.
            if (ownerId != null && ownerId.equals(me)) {
                // Current player is owner -> dismiss and refund
                merc.refundHireItemTo(player);
                merc.setOwnerUUID(null);
                return true;
            }

            // If not owner and an owner exists (hired by someone else), do not allow the player to take ownership here.
            if (ownerId != null && !ownerId.equals(me)) return false;

            // Otherwise attempt to hire (player currently unassigned)
            ItemStack stack = payment.getItem(0);
            if (stack.isEmpty()) return false;
            if (!stack.is(merc.hireItem())) return false;
            // Only exactly the cost is taken. Any extra stays in the tray and goes back to the
            // player when the menu closes.
            if (stack.getCount() < cost) return false; // require at least the hire cost

            // Consume payment
            stack.shrink(cost);
            payment.setItem(0, stack);

            // Assign owner (server-side).
            merc.setOwnerUUID(me);

            // Grant advancement triggers on the server for first hire and own-all-classes.
            if (player instanceof ServerPlayer sp) {
                ModCriteriaTriggers.FIRST_HIRE.get().trigger(sp);
                MercAdvancementChecks.checkOwnAllClassesAndTrigger(sp);
            }

            // Move the merc onto the player's scoreboard team.
            try {
                // Any scoreboard error is swallowed, so a completed hire is never undone by a team
                // change that fails.
                Scoreboard sb = player.getScoreboard();
                // Get the player's current team. Use the player's scoreboard name.
                PlayerTeam team = sb.getPlayersTeam(player.getScoreboardName());
                String mercName = merc.getScoreboardName();

                // If the player has no team, the merc's team is left as it is.
                if (team != null) {
                    // Ensure merc isn't left on another team
                    try { sb.removePlayerFromTeam(mercName); } catch (Throwable ignored) {}
                    // Put the merc's name on the same team as the player.
                    sb.addPlayerToTeam(mercName, team);
                }
            } catch (Throwable t) {
                // Scoreboard failures are non-fatal
            }

            return true;
        }

        // Only owner can toggle modes / upgrade
        UUID owner = merc.getOwnerUUID();
        // Every button below this point is owner-only. The repeated owner checks further down are
        // redundant with this one.
        if (owner == null || !owner.equals(player.getUUID())) return false;

        // owner exists and is the player; dispatch other button logic below

        // Scout secondary menu button (only if current merc is Scout)
        if (id == BTN_SCOUT_OPEN_STORAGE) {
            if (merc instanceof AbstractScoutEntity scout) {
                if (player instanceof ServerPlayer sp) {
                    sp.openMenu(new SimpleMenuProvider((windowId, inv, playerIn) -> new ScoutStorageMenu(windowId, inv, scout),
                            Component.translatable("gui.tf2_mobs.scout_storage")),
                            buf -> buf.writeVarInt(scout.getId()));
                    return true;
                }
                return false;
            }
            return false;
        }

        // Heavy secondary action: Sandvich share request
        if (id == BTN_HEAVY_SHARE_SANDVICH) {
            if (merc instanceof AbstractHeavyEntity heavy) {
                // Only allow if the current secondary is the Sandvich.
                if (heavy.getSecondaryWeapon() != AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH) {
                    return false;
                }

                // The guards run in order, and the first failure clears ok. A player at full
                // health also has any pending share request cleared.
                boolean ok = true;
                if (!heavy.isHiredBy(player)) ok = false;
                if (ok && player.getHealth() >= player.getMaxHealth()) { SandvichShareManager.clearForCaller(player); ok = false; }
                if (ok && heavy.getTarget() != null) ok = false;
                if (ok && heavy.isSandvichOnCooldown()) ok = false;
                // Do not assign while the Heavy is still ignoring share requests.
                if (ok && heavy.isShareIgnoreActive()) ok = false;
                if (ok && heavy.isSpecialToggleOn()) ok = false;

                if (ok) {
                    // These two calls take tick durations, 200 and 40.
                    SandvichShareManager.assignToHeavy(player, heavy, 200);
                    SandvichShareManager.markServed(player, 40);
                }

                // The Heavy gives audible yes or no feedback, and the click counts as handled
                // either way.
                var snd = ok ? ModSounds.HEAVY_YES.get() : ModSounds.HEAVY_NO.get();
                heavy.level().playSound(null, heavy.blockPosition(), snd, heavy.getSoundSource(), 0.4f, 1.0f);
                return true;
            }
            return false;
        }


        // Order mode cycle
        if (id == BTN_ORDER_CYCLE) {
            merc.cycleOrderMode();
            return true;
        }

        // Aggro mode cycle: local preview only; apply on menu close
        if (id == BTN_AGGRO_CYCLE) {
            UUID own = merc.getOwnerUUID();
            if (own == null || !own.equals(player.getUUID())) return false;
            int len = MercEntity.AggroMode.values().length;
            // This runs on the server's copy of the menu, so the server has its own pending value.
            // It is only applied when the menu closes, in removed().
            int p = pendingAggroOrdinal;
            if (p < 0 || p >= len) p = merc.getAggroMode().ordinal();
            pendingAggroOrdinal = (p + 1) % len;
            return true;
        }

        // Special toggle: allowed for Heavy, Medic, Soldier, Demoman, Scout, Sniper, Pyro and Spy mercs.
        if (id == BTN_SPECIAL_TOGGLE) {
            UUID own = merc.getOwnerUUID();
            if (own == null || !own.equals(player.getUUID())) return false;
            // Engineers are not in this list. Their toggle goes through BTN_ENG_NO_AUTO_TOGGLE.
            if (merc instanceof AbstractHeavyEntity ||
                merc instanceof AbstractMedicEntity ||
                merc instanceof AbstractSoldierEntity ||
                merc instanceof AbstractDemomanEntity ||
                merc instanceof AbstractScoutEntity ||
                merc instanceof AbstractSniperEntity ||
                merc instanceof AbstractPyroEntity ||
                merc instanceof AbstractSpyEntity) {
                merc.toggleSpecialToggle();
                return true;
            }
            return false;
        }

        // Engineer quick actions (only meaningful if merc is an Engineer)
        if (id == BTN_ENG_BUILD_SENTRY || id == BTN_ENG_BUILD_DISP || id == BTN_ENG_DESTROY_OWN || id == BTN_ENG_NO_AUTO_TOGGLE) {
            // Only owner may order engineer actions
            UUID own = merc.getOwnerUUID();
            if (own == null || !own.equals(player.getUUID())) return false;
            // Ensure the entity is an AbstractEngineerEntity
            if (!(merc instanceof AbstractEngineerEntity eng)) return false;
            // Request build/destroy behavior on the engineer entity (no direct AI manipulation here).
            if (id == BTN_ENG_BUILD_SENTRY) {
                eng.requestBuildSentryHere(player);
                return true;
            }
            if (id == BTN_ENG_BUILD_DISP) {
                eng.requestBuildDispenserHere(player);
                return true;
            }
            if (id == BTN_ENG_DESTROY_OWN) {
                eng.requestDestroyOwnBuildings(player);
                return true;
            }
            if (id == BTN_ENG_NO_AUTO_TOGGLE) {
                eng.toggleSpecialToggle();
                return true;
            }
        }

        // Upgrade level (requires XP; if insufficient, show XP-needed message)
        if (id == BTN_UPGRADE_LEVEL) {
            if (!ModCommonConfig.COMMON.general.mercLevelingEnabled.get()) return false;
            // At max level the click counts as handled without doing anything.
            if (merc.isMaxLevel()) return true;
            int cost = merc.getNextLevelCostXp();
            int have = MercEntity.getPlayerTotalXp(player);
            // Not having enough XP is reported by message and sound, but the click still returns
            // true.
            if (have < cost) {
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.translatable("gui.tf2_mobs.level.not_enough_xp", cost, have));
                    SoundUtil.playTo(sp, SoundEvents.NOTE_BLOCK_BASS, SoundSource.PLAYERS, 1.0f, 0.5f);
                }
                return true;
            }
            boolean ok = merc.tryUpgradeWith(player);
            if (ok && player instanceof ServerPlayer sp) {
                SoundUtil.playTo(sp, SoundEvents.NOTE_BLOCK_PLING, SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            return ok;
        }

        return super.clickMenuButton(player, id);
    }

    /**
     * These button IDs must stay unique and match the ids the screen sends.
     */
    public static final int BTN_SPECIAL_TOGGLE = 10;
    public static final int BTN_SCOUT_OPEN_STORAGE = 11;
    public static final int BTN_HEAVY_SHARE_SANDVICH = 12;
    // Engineer quick actions (icon-driven)
    public static final int BTN_ENG_BUILD_SENTRY = 20;
    public static final int BTN_ENG_BUILD_DISP = 21;
    public static final int BTN_ENG_DESTROY_OWN = 22;
    public static final int BTN_ENG_NO_AUTO_TOGGLE = 23;

    // Upgrade level button (returns requirements message server-side)
    public static final int BTN_UPGRADE_LEVEL = 30;

}
