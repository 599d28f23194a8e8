// Stand-in for the host API net.neoforged.neoforge.common.ModConfigSpec, written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = Collections.unmodifiableMap(values); }

    public Map<String, ConfigValue<?>> getValues() { return values; }

    @Override public void resetToDefaults() { values.values().forEach(ConfigValue::reset); }

    @Override public void load(Map<String, Object> raw) {
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            ConfigValue<?> v = values.get(e.getKey());
            if (v != null) v.setRaw(e.getValue());
        }
    }

    @Override public Map<String, Object> snapshot() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v.get()));
        return out;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String comment) { this.comment = new String[]{comment}; return this; }
        public Builder comment(String... comment) { this.comment = comment.clone(); return this; }

        public Builder push(String name) { path.add(name); return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + path.size() + " exist");
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            String full = fullPath(name);
            if (values.containsKey(full)) throw new IllegalArgumentException("Duplicate config value " + full);
            value.path = full;
            value.comment = comment;
            comment = new String[0];
            values.put(full, value);
            return value;
        }

        private String fullPath(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return String.join(".", p);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> cls = defaultValue.getClass();
            return add(name, new ConfigValue<T>(defaultValue, o -> o != null && cls.isInstance(o)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<List<? extends T>>(List.copyOf(defaultValue),
                    o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<List<? extends T>>(List.copyOf(defaultValue),
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;
        String path = "";
        String[] comment = new String[0];

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        /**
         * Returns the default before any load, whereas NeoForge's value throws when its config is
         * not loaded.
         */
        @Override public T get() { return value; }
        public T getDefault() { return defaultValue; }
        public List<String> getPath() { return List.of(path.split("\\.")); }
        public String getComment() { return String.join("\n", comment); }

        public void set(T value) {
            if (!validator.test(value)) throw new IllegalArgumentException("Invalid value for " + path + ": " + value);
            this.value = value;
        }

        /**
         * Does nothing here; NeoForge's save writes the loaded config back to its file.
         */
        public void save() {}

        void reset() { value = defaultValue; }

        @SuppressWarnings("unchecked")
        void setRaw(Object raw) {
            Object v = convert(raw);
            value = validator.test(v) ? (T) v : defaultValue;
        }

        Object convert(Object raw) { return raw; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def, o -> o instanceof Boolean); }
        public boolean getAsBoolean() { return get(); }
        @Override Object convert(Object raw) { return raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) ? Boolean.valueOf(s) : raw; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def, int min, int max) { super(def, o -> o instanceof Integer i && i >= min && i <= max); }
        public int getAsInt() { return get(); }
        @Override Object convert(Object raw) { return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() == (int) n.longValue() ? (Object) n.intValue() : raw; }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long def, long min, long max) { super(def, o -> o instanceof Long l && l >= min && l <= max); }
        public long getAsLong() { return get(); }
        @Override Object convert(Object raw) { return raw instanceof Number n && n.doubleValue() == n.longValue() ? (Object) n.longValue() : raw; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def, double min, double max) { super(def, o -> o instanceof Double d && d >= min && d <= max); }
        public double getAsDouble() { return get(); }
        @Override Object convert(Object raw) { return raw instanceof Number n ? (Object) n.doubleValue() : raw; }
    }
}
