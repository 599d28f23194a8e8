// Stand-in for the host API net.minecraft.client.model.geom.ModelLayerLocation, written from the mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {}
