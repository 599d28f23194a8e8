/*
 * Gives every entity type of the mod its default attribute set when the mod event bus fires
 * attribute creation. Each RED and BLU variant is paired with the same class's createAttributes()
 * builder, so both teams start with identical stats. The builders are defined on the entity
 * classes, and this class only maps each registered type to one built result.
 */
package com.pelmerio.tf2_mobs.common.registry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Subscribing on the MOD bus, not the game bus, is what makes the static handler below receive
 * EntityAttributeCreationEvent, which is fired on the mod bus only.
 */
@EventBusSubscriber(modid = "tf2_mobs", bus = EventBusSubscriber.Bus.MOD)
public class ModEvents {
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent e) {
        // build() runs once per put, so each entity type gets its own supplier, even when a RED
        // and BLU pair use the same builder method.
        e.put(ModEntities.RED_HEAVY.get(),  com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.createAttributes().build());
        e.put(ModEntities.BLU_HEAVY.get(),  com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.createAttributes().build());
        e.put(ModEntities.RED_SCOUT.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity.createAttributes().build());
        e.put(ModEntities.BLU_SCOUT.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity.createAttributes().build());
        e.put(ModEntities.RED_ENGINEER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity.createAttributes().build());
        e.put(ModEntities.BLU_ENGINEER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity.createAttributes().build());
        e.put(ModEntities.RED_SNIPER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity.createAttributes().build());
        e.put(ModEntities.BLU_SNIPER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity.createAttributes().build());
        e.put(ModEntities.RED_SOLDIER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity.createAttributes().build());
        e.put(ModEntities.BLU_SOLDIER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity.createAttributes().build());
        e.put(ModEntities.RED_DEMOMAN.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity.createAttributes().build());
        e.put(ModEntities.BLU_DEMOMAN.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity.createAttributes().build());
        e.put(ModEntities.RED_MEDIC.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity.createAttributes().build());
        e.put(ModEntities.BLU_MEDIC.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity.createAttributes().build());
        e.put(ModEntities.RED_PYRO.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity.createAttributes().build());
        e.put(ModEntities.BLU_PYRO.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity.createAttributes().build());
        e.put(ModEntities.RED_SPY.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity.createAttributes().build());
        e.put(ModEntities.BLU_SPY.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity.createAttributes().build());
        // The team banners take attributes like the class mobs, so they are registered through the
        // same event.
        e.put(ModEntities.RED_BANNER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity.createAttributes().build());
        e.put(ModEntities.BLU_BANNER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity.createAttributes().build());
        // The buildings are grouped by team rather than by kind, which is harmless because each
        // put is keyed by its entity type.
        e.put(ModEntities.RED_SENTRY.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity.createAttributes().build());
        e.put(ModEntities.RED_DISPENSER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity.createAttributes().build());
        e.put(ModEntities.RED_TELEPORTER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity.createAttributes().build());
        e.put(ModEntities.BLU_SENTRY.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity.createAttributes().build());
        e.put(ModEntities.BLU_DISPENSER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity.createAttributes().build());
        e.put(ModEntities.BLU_TELEPORTER.get(), com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity.createAttributes().build());
        // The entries from here to the end have no team variant and get one registration each.
        e.put(ModEntities.REANIMATOR.get(), com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity.createAttributes().build());
        e.put(ModEntities.SAXTON_HALE.get(), com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity.createAttributes().build());
        e.put(ModEntities.LIVING_BREAD.get(), com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity.createAttributes().build());
        e.put(ModEntities.SAXTON_AIRPLANE.get(), com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity.createAttributes().build());

    }
}
