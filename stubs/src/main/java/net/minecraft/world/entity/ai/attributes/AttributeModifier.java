// Stand-in for the host API net.minecraft.world.entity.ai.attributes.AttributeModifier, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");
        private final String name;
        Operation(String name) { this.name = name; }
        public String getSerializedName() { return name; }
        public int id() { return ordinal(); }
    }

    public boolean is(ResourceLocation other) { return other.equals(id); }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", id.toString()); t.putDouble("amount", amount); t.putString("operation", operation.getSerializedName());
        return t;
    }
    public static AttributeModifier load(CompoundTag t) {
        Operation op = Operation.ADD_VALUE;
        // Unknown operations load as ADD_VALUE here, where the game rejects them.
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(t.getString("operation"))) op = o;
        return new AttributeModifier(ResourceLocation.parse(t.getString("id")), t.getDouble("amount"), op);
    }
}
