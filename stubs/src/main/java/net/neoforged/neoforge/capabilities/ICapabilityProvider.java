// Stand-in for the host API net.neoforged.neoforge.capabilities.ICapabilityProvider, written from the mod's calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
