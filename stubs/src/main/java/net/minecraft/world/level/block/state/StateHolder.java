// Stand-in for the host API net.minecraft.world.level.block.state.StateHolder, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner; this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public java.util.Collection<Property<?>> getProperties() { return values.keySet(); }
    public <T extends Comparable<T>> boolean hasProperty(Property<T> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return (T) v;
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> p) {
        return hasProperty(p) ? java.util.Optional.of(getValue(p)) : java.util.Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return table.get(m);
    }

    public <T extends Comparable<T>> S trySetValue(Property<T> p, T v) { return hasProperty(p) ? setValue(p, v) : self(); }

    public <T extends Comparable<T>> S cycle(Property<T> p) {
        List<T> all = p.getPossibleValues();
        int i = all.indexOf(getValue(p));
        return setValue(p, all.get((i + 1) % all.size()));
    }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    /**
     * Prints the values as Map.toString gives them, in braces with ", " between entries, while the
     * real class prints [name=value,...] using each property's value names.
     */
    @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
}
