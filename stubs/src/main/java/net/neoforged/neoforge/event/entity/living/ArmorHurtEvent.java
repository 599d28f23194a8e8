// Stand-in for the host API net.neoforged.neoforge.event.entity.living.ArmorHurtEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    public static class ArmorEntry {
        public final ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorStack, float damageIn) {
            this.armorItemStack = armorStack;
            this.originalDamage = damageIn;
            this.newDamage = damageIn;
        }
    }

    private final EnumMap<EquipmentSlot, ArmorEntry> armorEntries;
    private final DamageSource source;

    public ArmorHurtEvent(EnumMap<EquipmentSlot, ArmorEntry> armorMap, LivingEntity entity, DamageSource source) {
        super(entity);
        this.armorEntries = armorMap;
        this.source = source;
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) { ArmorEntry e = armorEntries.get(slot); return e == null ? ItemStack.EMPTY : e.armorItemStack; }
    public float getOriginalDamage(EquipmentSlot slot) { ArmorEntry e = armorEntries.get(slot); return e == null ? 0.0F : e.originalDamage; }
    public float getNewDamage(EquipmentSlot slot) { ArmorEntry e = armorEntries.get(slot); return e == null ? 0.0F : e.newDamage; }
    public void setNewDamage(EquipmentSlot slot, float damage) { ArmorEntry e = armorEntries.get(slot); if (e != null) e.newDamage = damage; }
    public Map<EquipmentSlot, ArmorEntry> getArmorMap() { return armorEntries; }
    public DamageSource getDamageSource() { return source; }
}
