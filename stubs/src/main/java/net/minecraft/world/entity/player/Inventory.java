// Stand-in for the host API net.minecraft.world.entity.player.Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armour, 40 offhand. */
public class Inventory implements Container {
    public static final int SELECTION_SIZE = 9;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static int getSelectionSize() { return SELECTION_SIZE; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    private NonNullList<ItemStack> listFor(int[] slot) {
        for (NonNullList<ItemStack> l : compartments) { if (slot[0] < l.size()) return l; slot[0] -= l.size(); }
        return null;
    }

    public ItemStack getItem(int slot) {
        int[] s = {slot}; NonNullList<ItemStack> l = slot < 0 ? null : listFor(s);
        return l == null ? ItemStack.EMPTY : l.get(s[0]);
    }

    public void setItem(int slot, ItemStack stack) {
        int[] s = {slot}; NonNullList<ItemStack> l = slot < 0 ? null : listFor(s);
        if (l != null) l.set(s[0], stack);
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack st = getItem(slot);
        if (st.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = st.split(count);
        if (st.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    public ItemStack removeItemNoUpdate(int slot) { ItemStack st = getItem(slot); setItem(slot, ItemStack.EMPTY); return st; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * The game tries the selected hotbar stack and the offhand before it scans the main slots;
     * this stub scans only slots 0-35 in order.
     */
    private int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.isStackable() && s.getCount() < s.getMaxStackSize()) return i;
        }
        return -1;
    }

    /** Adds as much of the stack as fits (the stack shrinks by what was taken); true when all of it went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1 && stack.isStackable()) {
            int i;
            while (!stack.isEmpty() && (i = getSlotWithRemainingSpace(stack)) >= 0) {
                ItemStack s = items.get(i);
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move); stack.shrink(move);
            }
        }
        // Unlike the game, a creative player's full inventory does not swallow what is left: the
        // leftover stays in the stack and the call returns false.
        if (!stack.isEmpty()) {
            int i = slot == -1 ? getFreeSlot() : slot;
            // The game splits an oversized leftover over several free slots; here the whole
            // leftover goes into one slot.
            if (i >= 0 && getItem(i).isEmpty()) { setItem(i, stack.copyAndClear()); }
        }
        setChanged();
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    public void clearContent() { for (NonNullList<ItemStack> l : compartments) l.replaceAll(s -> ItemStack.EMPTY); }
    public void setChanged() { timesChanged++; }

    /** Slot numbers in the tag: 0-35 main, 100-103 armour, 150 offhand. */
    public ListTag save(ListTag out) {
        int[] base = {0, 100, 150};
        for (int c = 0; c < 3; c++) {
            NonNullList<ItemStack> l = compartments.get(c);
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).isEmpty()) continue;
                CompoundTag t = new CompoundTag();
                t.putByte("Slot", (byte) (base[c] + i));
                out.add(l.get(i).save(player.level().registryAccess(), t));
            }
        }
        return out;
    }

    public void load(ListTag in) {
        clearContent();
        for (int n = 0; n < in.size(); n++) {
            CompoundTag t = in.getCompound(n);
            int slot = t.getByte("Slot") & 255;
            ItemStack st = ItemStack.parseOptional(player.level().registryAccess(), t);
            if (slot < items.size()) items.set(slot, st);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, st);
            else if (slot == 150) offhand.set(0, st);
        }
    }
    public boolean stillValid(Player p) { return player.isAlive() && p.distanceToSqr(player) <= 64.0; }
}
