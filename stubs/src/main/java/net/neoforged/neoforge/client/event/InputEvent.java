// Stand-in for the host API net.neoforged.neoforge.client.event.InputEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /**
     * Fired when the attack, use or pick-block key triggers an interaction. Cancelling stops the
     * interaction; setSwingHand(false) stops the arm swing.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public static final int ATTACK = 0, USE_ITEM = 1, PICK_BLOCK = 2;

        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public void setSwingHand(boolean value) { handSwing = value; }
        public boolean shouldSwingHand() { return handSwing; }
        public InteractionHand getHand() { return hand; }
        public boolean isAttack() { return button == ATTACK; }
        public boolean isUseItem() { return button == USE_ITEM; }
        public boolean isPickBlock() { return button == PICK_BLOCK; }
        public KeyMapping getKeyMapping() { return keyMapping; }
    }
}
