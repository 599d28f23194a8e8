// Stand-in for the host API net.minecraft.world.item.armortrim.TrimMaterial, written from the mod's calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

public record TrimMaterial(String assetName, Holder<Item> ingredient, float itemModelIndex, Component description) {}
