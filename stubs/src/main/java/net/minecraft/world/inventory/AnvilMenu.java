// Stand-in for the host API net.minecraft.world.inventory.AnvilMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

/** Slots 0 (left), 1 (right), 2 (result). The result comes from AnvilUpdateEvent, else a plain rename; taking it posts AnvilRepairEvent. */
public class AnvilMenu extends AbstractContainerMenu {
    private final Player player;
    private final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final DataSlot cost = DataSlot.standalone();
    private int repairItemCountCost;
    @Nullable private String itemName;

    public AnvilMenu(int containerId, Inventory playerInventory) {
        super(null, containerId);
        this.player = playerInventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return (p.getAbilities().instabuild || p.experienceLevel >= cost.get()) && cost.get() > 0; }
            @Override public void onTake(Player p, ItemStack stack) { AnvilMenu.this.onTake(p, stack); }
        });
        addDataSlot(cost);
    }

    @Override public void slotsChanged(Container container) {
        if (container == inputSlots) createResult();
        super.slotsChanged(container);
    }

    public void createResult() {
        ItemStack left = inputSlots.getItem(0), right = inputSlots.getItem(1);
        cost.set(1);
        repairItemCountCost = 0;
        if (left.isEmpty()) { resultSlots.setItem(0, ItemStack.EMPTY); cost.set(0); return; }
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, itemName, 0L, player));
        if (event.isCanceled()) { resultSlots.setItem(0, ItemStack.EMPTY); cost.set(0); return; }
        if (!event.getOutput().isEmpty()) {
            resultSlots.setItem(0, event.getOutput());
            cost.set((int) event.getCost());
            repairItemCountCost = event.getMaterialCost();
            return;
        }
        // Without event output this stub only renames, at cost 1; the game also repairs and
        // combines items and adds the prior-work penalty.
        ItemStack out = ItemStack.EMPTY;
        if (right.isEmpty() && itemName != null && !itemName.equals(left.getHoverName().getString())) {
            out = left.copy();
            if (itemName.isBlank()) out.remove(DataComponents.CUSTOM_NAME); else out.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        }
        if (out.isEmpty()) cost.set(0);
        resultSlots.setItem(0, out);
    }

    public boolean setItemName(String name) {
        // The game checks the name, rejects one over 50 characters, and returns false for a bad or
        // unchanged name.
        itemName = name;
        createResult();
        return true;
    }

    public int getCost() { return cost.get(); }

    protected void onTake(Player p, ItemStack stack) {
        if (!p.getAbilities().instabuild) p.giveExperienceLevels(-cost.get());
        NeoForge.EVENT_BUS.post(new AnvilRepairEvent(p, inputSlots.getItem(0), inputSlots.getItem(1), stack));
        // The game may also damage or break the anvil block here.
        int material = repairItemCountCost;
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack right = inputSlots.getItem(1);
        if (material > 0 && right.getCount() > material) { right.shrink(material); inputSlots.setItem(1, right); }
        else inputSlots.setItem(1, ItemStack.EMPTY);
        cost.set(0);
    }

    /** Shift-click: moves the slot's stack into the player's inventory; taking the result pays for it. */
    @Override public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = getSlot(index);
        if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        if (!p.getInventory().add(stack)) return ItemStack.EMPTY;
        slot.set(ItemStack.EMPTY);
        if (index == 2) slot.onTake(p, copy);
        return copy;
    }

    /**
     * The game ends the menu once the anvil is gone or out of reach.
     */
    @Override public boolean stillValid(Player p) { return true; }

    @Override public void removed(Player p) {
        super.removed(p);
        clearContainer(p, inputSlots);
    }
}
