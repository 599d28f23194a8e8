// Stand-in for the host API net.minecraft.world.MenuProvider, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
    default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; }
}
