// Stand-in for the host API net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; sendAllDataToRemote(); }

    // Sends changed slots, carried stack and data values to the synchronizer (the client copy of this menu).
    public void broadcastChanges() {
        // The game also notifies slot listeners here and skips remote sends while remote updates
        // are suppressed; this stub has neither.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack last = i < lastSlots.size() ? lastSlots.get(i) : null;
            if (last == null || !ItemStack.matches(last, now)) {
                ItemStack copy = now.copy();
                if (i < lastSlots.size()) lastSlots.set(i, copy); else lastSlots.add(copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy);
            }
        }
        if (!ItemStack.matches(carried, lastCarried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, lastCarried);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            if (d.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, d.get());
        }
    }

    public void sendAllDataToRemote() {
        lastSlots.clear();
        for (Slot s : slots) lastSlots.add(s.getItem().copy());
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) { DataSlot d = dataSlots.get(i); d.checkAndClearUpdateFlag(); data[i] = d.get(); }
        if (synchronizer != null) synchronizer.sendInitialData(this, lastSlots, lastCarried, data);
    }

    public void broadcastFullState() { sendAllDataToRemote(); }

    /**
     * Ignores an id outside the data slots; the game indexes the list directly and throws for it.
     */
    public void setData(int id, int value) { if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).set(value); }
    public void setItem(int slotId, int stateId, ItemStack stack) { getSlot(slotId).set(stack); this.stateId = stateId; }
    public int getStateId() { return stateId; }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack; }

    public boolean clickMenuButton(Player player, int id) { return false; }
    public void slotsChanged(Container container) { broadcastChanges(); }

    // The carried stack goes back to the player when the menu closes.
    public void removed(Player player) {
        // Runs for any player here; the game does this only for a server player, placing the stack
        // back with placeItemBackInInventory and dropping it when the player is dead or
        // disconnected.
        if (!carried.isEmpty()) {
            ItemStack c = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(c)) player.drop(c, false);
        }
    }

    // Gives the container's items back to the player, dropping what does not fit.
    protected void clearContainer(Player player, Container container) {
        // The game drops everything when the player has disconnected, a case this stub does not
        // check.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            if (!player.isAlive() || !player.getInventory().add(s)) player.drop(s, false);
        }
        container.setChanged();
    }

    // Moves `stack` into slots [start, end): first onto matching stacks, then into the first empty slot that accepts it.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack dest = slot.getItem();
                if (dest.isEmpty() || !ItemStack.isSameItemSameComponents(stack, dest)) continue;
                int room = slot.getMaxStackSize(dest) - dest.getCount();
                if (room <= 0) continue;
                int move = Math.min(room, stack.getCount());
                stack.shrink(move);
                dest.grow(move);
                slot.setChanged();
                moved = true;
            }
        }
        if (!stack.isEmpty()) {
            for (int n = 0; n < end - start; n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
                int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(move));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
