// Stand-in for the host API net.minecraft.world.item.armortrim.ArmorTrim, written from the mod's calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern, boolean showInTooltip) {
    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) { this(material, pattern, true); }
}
