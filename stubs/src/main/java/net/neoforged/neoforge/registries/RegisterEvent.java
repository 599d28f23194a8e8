// Stand-in for the host API net.neoforged.neoforge.registries.RegisterEvent, written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus once per registry; values registered here go into that registry. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();

    /** registry may be null: the values are then only kept in {@link #getRegistered()}. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    public Registry<?> getRegistry() { return registry; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) { return key.equals(registryKey) ? (Registry<T>) registry : null; }

    /** Every value registered through this event, by id, in order. */
    public Map<ResourceLocation, Object> getRegistered() { return registered; }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) registerValue(key, name, valueSupplier.get());
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registryKey)) consumer.accept((name, value) -> registerValue(key, name, value));
    }

    @SuppressWarnings("unchecked")
    <T> Holder<T> registerValue(ResourceKey<? extends Registry<T>> key, ResourceLocation name, T value) {
        registered.put(name, value);
        if (registry == null) return Holder.direct(value);
        return ((Registry<T>) registry).register(ResourceKey.create(key, name), value);
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(ResourceKey<T> key, T value) { register(key.location(), value); }
    }
}
