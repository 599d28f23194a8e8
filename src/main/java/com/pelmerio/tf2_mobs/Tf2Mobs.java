/*
 * Runs once when the loader builds the mod and only wires things up. Each deferred register and
 * attachment register gets the mod event bus, so its entries are created when that bus later fires
 * registration events. Creative tabs, loot modifiers and criteria triggers take the bus and hook
 * themselves in. Three method references are added as listeners, and the two config specs are
 * bound to the container.
 */
package com.pelmerio.tf2_mobs;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.compat.curios.CuriosCompat;
import com.pelmerio.tf2_mobs.common.config.ModClientConfig;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.item.SaxtonHatArmorMaterial;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesArmorMaterial;
import com.pelmerio.tf2_mobs.common.net.ModNet;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakAttachment;
import com.pelmerio.tf2_mobs.common.registry.ModBlocks;
import com.pelmerio.tf2_mobs.common.registry.ModChunkTickets;
import com.pelmerio.tf2_mobs.common.registry.ModCreativeTabs;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModLootModifiers;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.registry.ModParticles;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperCapability;
import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAttachment;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * The mod's start: attaches its registers, payloads, chunk tickets, configs and setup listeners to
 * the mod bus. The @EventBusSubscriber classes are registered by the loader.
 */
@Mod(ModItems.MODID)
public final class Tf2Mobs {
    public Tf2Mobs(IEventBus modBus, ModContainer container) {
        // Registers have to be attached here in the constructor, before the mod bus fires its
        // registration events, or their entries would not be registered.
        ModItems.ITEMS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        SaxtonHatArmorMaterial.ARMOR_MATERIALS.register(modBus);
        ScoutShoesArmorMaterial.ARMOR_MATERIALS.register(modBus);
        // Attachment types use the same deferred registration as the content above, so they exist
        // before any entity or player can carry them.
        CloakAttachment.ATTACHMENTS.register(modBus);
        OverhealCapability.ATTACHMENTS.register(modBus);
        SapperCapability.ATTACHMENTS.register(modBus);
        TeamBannerPathAttachment.ATTACHMENTS.register(modBus);
        ModCreativeTabs.init(modBus);
        ModLootModifiers.register(modBus);
        ModCriteriaTriggers.register(modBus);

        // addListener works out which event each method handles from its single parameter type, so
        // each referenced method must take exactly one event argument.
        modBus.addListener(ModNet::registerPayloads);
        modBus.addListener(ModChunkTickets::register);
        modBus.addListener(CuriosCompat::onCommonSetup);

        // The COMMON spec applies on both sides; the CLIENT spec is loaded only on the physical
        // client.
        container.registerConfig(ModConfig.Type.COMMON, ModCommonConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC);
    }
}
