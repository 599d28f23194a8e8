// Stand-in for the host API net.minecraft.util.StringRepresentable, written from the mod's calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
