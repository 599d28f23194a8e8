/*
 * Boots the host, then walks each of the mod's deferred registers and checks that every entry has
 * the tf2_mobs namespace. It also checks that each entry's holder resolves to the very instance
 * the matching live registry returns for that id. Finally it checks that every common and client
 * config value equals its default. The registry helper maps a register's registry name to the live
 * registry.
 */
package com.pelmerio.tf2_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.config.ModClientConfig;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.item.SaxtonHatArmorMaterial;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesArmorMaterial;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakAttachment;
import com.pelmerio.tf2_mobs.common.registry.ModBlocks;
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

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startRegistersEveryEntryAndLoadsConfigDefaults() {
        // The host is built only to boot the game and the mod; its fields are not used here.
        new TestHost();
        // Only the registers listed here are checked.
        List<DeferredRegister<?>> registers = List.of(ModItems.ITEMS, ModBlocks.BLOCKS, ModEntities.ENTITIES,
                ModMenus.MENUS, ModParticles.PARTICLES, ModEffects.EFFECTS, ModSounds.SOUNDS,
                SaxtonHatArmorMaterial.ARMOR_MATERIALS, ScoutShoesArmorMaterial.ARMOR_MATERIALS,
                CloakAttachment.ATTACHMENTS, OverhealCapability.ATTACHMENTS, SapperCapability.ATTACHMENTS,
                TeamBannerPathAttachment.ATTACHMENTS, ModCreativeTabs.TABS, ModLootModifiers.LOOT_MODIFIERS,
                ModCriteriaTriggers.TRIGGERS);
        for (DeferredRegister<?> register : registers) {
            Registry<?> registry = registry(register.getRegistryName());
            for (DeferredHolder<?, ?> holder : register.getEntries()) {
                assertEquals("tf2_mobs", holder.getId().getNamespace());
                // assertSame compares identity, not equality, and passes the id as the message so
                // a failure names the entry.
                assertSame(holder.get(), registry.get(holder.getId()), holder.getId().toString());
            }
        }
        // Each value in the spec is compared with its own default, so any value that differs from
        // its default fails the test.
        ModCommonConfig.SPEC.getValues().values().forEach(v -> assertEquals(v.getDefault(), v.get()));
        ModClientConfig.SPEC.getValues().values().forEach(v -> assertEquals(v.getDefault(), v.get()));
    }

    private static Registry<?> registry(ResourceLocation name) {
        // Scans the built-in registry of registries for a key whose location matches; the first
        // match is returned.
        for (Registry<?> r : BuiltInRegistries.REGISTRY) if (r.key().location().equals(name)) return r;
        // A name not found by the scan is checked against NeoForge's attachment type key.
        if (name.equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES.location())) return NeoForgeRegistries.ATTACHMENT_TYPES;
        // Any other unmatched name resolves to the global loot modifier serializer registry.
        return NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS;
    }
}
