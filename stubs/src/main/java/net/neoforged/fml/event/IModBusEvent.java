// Stand-in for the host API net.neoforged.fml.event.IModBusEvent, written from the mod's calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
