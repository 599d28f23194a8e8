// Stand-in for the host API net.minecraft.util.Unit, written from the mod's calls.
package net.minecraft.util;

public enum Unit { INSTANCE }
