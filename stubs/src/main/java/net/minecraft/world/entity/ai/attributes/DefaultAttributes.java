// Stand-in for the host API net.minecraft.world.entity.ai.attributes.DefaultAttributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only zombies and iron golems are registered here, while the game registers every vanilla living
 * type.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier FALLBACK = LivingEntity.createLivingAttributes().build();
    static {
        SUPPLIERS.put(EntityType.ZOMBIE, net.minecraft.world.entity.monster.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.IRON_GOLEM, net.minecraft.world.entity.animal.IronGolem.createAttributes().build());
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.getOrDefault(type, FALLBACK); }
    private DefaultAttributes() {}
}
