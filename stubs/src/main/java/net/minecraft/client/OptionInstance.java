// Stand-in for the host API net.minecraft.client.OptionInstance, written from the mod's calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) { this.value = initialValue; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
