// Stand-in for the host API net.minecraft.client.multiplayer.MultiPlayerGameMode, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

public class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClickSender;

    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClickSender) { this.buttonClickSender = buttonClickSender; }

    public void handleInventoryButtonClick(int containerId, int buttonId) { buttonClickSender.accept(containerId, buttonId); }
}
