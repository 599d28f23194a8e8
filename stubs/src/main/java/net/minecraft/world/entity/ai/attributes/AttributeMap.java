// Stand-in for the host API net.minecraft.world.entity.ai.attributes.AttributeMap, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    /**
     * The game gives each instance a callback that queues it for syncing to clients; this stub's
     * callback does nothing, so no changed attribute is tracked.
     */
    @Nullable public AttributeInstance getInstance(Holder<Attribute> a) {
        return attributes.computeIfAbsent(a, k -> supplier.createInstance(k, i -> {}));
    }
    public boolean hasAttribute(Holder<Attribute> a) { return attributes.get(a) != null || supplier.hasAttribute(a); }
    public boolean hasModifier(Holder<Attribute> a, ResourceLocation id) { AttributeInstance i = getInstance(a); return i != null && i.getModifier(id) != null; }
    public double getValue(Holder<Attribute> a) { AttributeInstance i = attributes.get(a); return i != null ? i.getValue() : supplier.getValue(a); }
    public double getBaseValue(Holder<Attribute> a) { AttributeInstance i = attributes.get(a); return i != null ? i.getBaseValue() : supplier.getBaseValue(a); }
    public Collection<AttributeInstance> getInstances() { return attributes.values(); }
}
