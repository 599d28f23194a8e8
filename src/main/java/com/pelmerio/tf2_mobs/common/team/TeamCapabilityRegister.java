/*
 * Registers team storage on the mod event bus. The TEAM_DATA attachment type is registered under
 * TEAM_DATA_KEY, and the TEAM_CAP entity capability is registered for every entity type in the
 * registry.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tf2_mobs", bus = EventBusSubscriber.Bus.MOD)
final class TeamCapabilityRegister {
    private TeamCapabilityRegister() {}

    @SubscribeEvent
    public static void registerAttachment(RegisterEvent event) {
        event.register(
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                helper -> helper.register(Tf2Teams.TEAM_DATA_KEY, Tf2Teams.TEAM_DATA)
        );
    }

    @SubscribeEvent
    public static void registerCaps(RegisterCapabilitiesEvent event) {
        // Each entity type gets a provider, so TEAM_CAP can be queried on any entity; non-living
        // entities simply get null back.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            registerForType(event, type);
        }
    }

    /**
     * Binds the wildcard EntityType<?> to a concrete E so the typed registerEntity call compiles.
     */
    private static <E extends Entity> void registerForType(RegisterCapabilitiesEvent event, EntityType<E> type) {
        event.registerEntity(
                Tf2Teams.TEAM_CAP,
                type,
                (entity, ctx) -> entity instanceof LivingEntity living
                        ? living.getData(Tf2Teams.TEAM_DATA)
                        : null
        );
    }
}
