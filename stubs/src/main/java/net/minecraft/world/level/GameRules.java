// Stand-in for the host API net.minecraft.world.level.GameRules, written from the mod's calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Object> DEFAULTS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOMOBLOOT = bool("doMobLoot", true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = bool("keepInventory", false);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = bool("naturalRegeneration", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, v) -> rules.put(k, v instanceof Boolean b ? new BooleanValue(b) : new IntegerValue((Integer) v)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    private static Key<BooleanValue> bool(String id, boolean def) { Key<BooleanValue> k = new Key<>(id); DEFAULTS.put(k, def); return k; }
    private static Key<IntegerValue> integer(String id, int def) { Key<IntegerValue> k = new Key<>(id); DEFAULTS.put(k, def); return k; }

    public static final class Key<T extends Value<T>> {
        private final String id;
        Key(String id) { this.id = id; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean v) { value = v; }
        public boolean get() { return value; }
        /**
         * Only stores the value; the real setter also fires the rule's change callback with this
         * server.
         */
        public void set(boolean v, net.minecraft.server.MinecraftServer server) { value = v; }
        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        public IntegerValue(int v) { value = v; }
        public int get() { return value; }
        /**
         * Likewise only stores the value.
         */
        public void set(int v, net.minecraft.server.MinecraftServer server) { value = v; }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
