// Stand-in for the host API net.minecraft.world.inventory.ContainerSynchronizer, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

// Where a server menu sends its changes; the stand-in's player points it at the client copy of the menu.
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, java.util.List<ItemStack> items, ItemStack carried, int[] data);
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
    void sendDataChange(AbstractContainerMenu menu, int id, int value);

    // In one process a client slot over the very container the server slot shows already holds the same stack.
    private static boolean shared(AbstractContainerMenu m, AbstractContainerMenu remote, int i) {
        return i < m.slots.size() && m.getSlot(i).container == remote.getSlot(i).container;
    }

    // Copies every change straight into another menu in the same process.
    static ContainerSynchronizer mirrorTo(AbstractContainerMenu remote) {
        return new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu m, java.util.List<ItemStack> items, ItemStack carried, int[] data) {
                for (int i = 0; i < items.size() && i < remote.slots.size(); i++) if (!shared(m, remote, i)) remote.getSlot(i).set(items.get(i).copy());
                remote.setCarried(carried.copy());
                for (int i = 0; i < data.length; i++) remote.setData(i, data[i]);
            }
            @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) { if (slot < remote.slots.size() && !shared(m, remote, slot)) remote.getSlot(slot).set(stack.copy()); }
            @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) { remote.setCarried(stack.copy()); }
            @Override public void sendDataChange(AbstractContainerMenu m, int id, int value) { remote.setData(id, value); }
        };
    }
}
