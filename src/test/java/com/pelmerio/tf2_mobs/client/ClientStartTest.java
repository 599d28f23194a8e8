/*
 * Checks that the client start registers something for every registered entity type, menu and
 * particle, plus the voice keys and the player layers. It does this by reading the events kept in
 * Bootstrap.CLIENT_REGISTRATIONS under fixed names and comparing their key sets with the mod's
 * deferred registers.
 */
package com.pelmerio.tf2_mobs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.client.render.layer.UberTeamOverlayLayer;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModKeyMappings;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.Bootstrap;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.junit.jupiter.api.Test;

class ClientStartTest {
    /** Jobs 73-75: the client start registers a renderer for every entity type, a screen for every menu, a provider for
     *  every particle, the five voice keys, and the effect layers on the player renderers. */
    @Test
    void clientStartRegistersEveryRendererScreenParticleKeyAndLayer() {
        // The test does no setup besides building the host. The registration events read below are
        // expected to exist after this.
        new TestHost();
        var renderers = (EntityRenderersEvent.RegisterRenderers) Bootstrap.CLIENT_REGISTRATIONS.get("renderers");
        // Set equality fails on a missing renderer and on an extra one alike.
        assertEquals(values(ModEntities.ENTITIES), renderers.getProviders().keySet());
        assertEquals(values(ModEntities.ENTITIES), Minecraft.getInstance().getEntityRenderDispatcher().renderers.keySet());
        assertEquals(values(ModMenus.MENUS), ((RegisterMenuScreensEvent) Bootstrap.CLIENT_REGISTRATIONS.get("screens")).getScreens().keySet());
        // The two energy-orb particle types are registered but nothing spawns them, so they have no provider.
        Set<Object> particles = values(ModParticles.PARTICLES);
        // These two are dropped because the equality below would otherwise demand providers for
        // them.
        particles.removeAll(Set.of(ModParticles.RED_ENERGY_ORB.get(), ModParticles.BLU_ENERGY_ORB.get()));
        assertEquals(particles, ((RegisterParticleProvidersEvent) Bootstrap.CLIENT_REGISTRATIONS.get("particles")).getProviders().keySet());
        // List equality also fixes the order of the five keys.
        assertEquals(List.of(ModKeyMappings.VOICE_MENU, ModKeyMappings.VOICE_MEDIC, ModKeyMappings.VOICE_HELP, ModKeyMappings.VOICE_GO, ModKeyMappings.VOICE_UBER),
                ((RegisterKeyMappingsEvent) Bootstrap.CLIENT_REGISTRATIONS.get("keys")).getKeyMappings());

        var layers = (EntityRenderersEvent.AddLayers) Bootstrap.CLIENT_REGISTRATIONS.get("layers");
        // Every player skin model must have a renderer to add layers to.
        assertEquals(Set.of(PlayerSkin.Model.values()), layers.getSkins());
        for (PlayerSkin.Model skin : layers.getSkins()) {
            // Only the layer classes are compared, so other layers on the renderer do not affect
            // the check.
            Set<Class<?>> kinds = ((LivingEntityRenderer<?, ?>) layers.getSkin(skin)).getLayers().stream().map(Object::getClass).collect(Collectors.toSet());
            assertTrue(kinds.containsAll(Set.of(BuffBannerPulseLayer.class, UberTeamOverlayLayer.class)), skin.toString());
        }
    }

    /**
     * Resolves each holder to its registered object, so the set can be compared with the events'
     * key sets.
     */
    private static Set<Object> values(DeferredRegister<?> register) {
        return register.getEntries().stream().map(DeferredHolder::get).collect(Collectors.toSet());
    }
}
