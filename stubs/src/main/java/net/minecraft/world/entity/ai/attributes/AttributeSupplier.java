// Stand-in for the host API net.minecraft.world.entity.ai.attributes.AttributeSupplier, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) { this.instances = Map.copyOf(instances); }

    private AttributeInstance getAttributeInstance(Holder<Attribute> a) {
        AttributeInstance i = instances.get(a);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a.value().getDescriptionId());
        return i;
    }
    public double getValue(Holder<Attribute> a) { return getAttributeInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getAttributeInstance(a).getBaseValue(); }
    @Nullable public AttributeInstance createInstance(Holder<Attribute> a, java.util.function.Consumer<AttributeInstance> onDirty) {
        AttributeInstance src = instances.get(a);
        if (src == null) return null;
        AttributeInstance i = new AttributeInstance(a, onDirty);
        i.replaceFrom(src);
        return i;
    }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a); }
    public java.util.Set<Holder<Attribute>> attributes() { return instances.keySet(); }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();
        public Builder() {}
        public Builder(AttributeSupplier from) { builder.putAll(from.instances); }
        /**
         * In the game these default instances refuse changes once the supplier is built, throwing
         * on modification; this stub has no such check, so a change made through a default
         * instance alters what every later createInstance copies.
         */
        private AttributeInstance create(Holder<Attribute> a) { AttributeInstance i = new AttributeInstance(a, x -> {}); builder.put(a, i); return i; }
        public Builder add(Holder<Attribute> a) { create(a); return this; }
        public Builder add(Holder<Attribute> a, double base) { create(a).setBaseValue(base); return this; }
        public boolean hasAttribute(Holder<Attribute> a) { return builder.containsKey(a); }
        public AttributeSupplier build() { return new AttributeSupplier(builder); }
    }
}
