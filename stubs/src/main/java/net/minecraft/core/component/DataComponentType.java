// Stand-in for the host API net.minecraft.core.component.DataComponentType, written from the mod's calls.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    String name();

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private String name = "custom";
        public Builder<T> name(String n) { this.name = n; return this; }
        public DataComponentType<T> build() { return new Simple<>(name); }
    }

    record Simple<T>(String name) implements DataComponentType<T> {
        @Override public String toString() { return name; }
    }
}
