/*
 * Registers the mod's client-side visuals during loading: entity renderers, particle providers,
 * menu screens, item property overrides and extra render layers. NeoForge calls each static
 * handler once with its own registration event, and the class keeps no state. Many entity types
 * share one renderer class, such as the rocket variants, the two bomb types and every RED/BLU
 * pair. Registration only stores constructor references. The renderers, providers and screens are
 * built later by the game when it needs them.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.client.particle.AirblastFlashParticle;
import com.pelmerio.tf2_mobs.client.particle.CritParticle;
import com.pelmerio.tf2_mobs.client.render.BannerRenderer;
import com.pelmerio.tf2_mobs.client.render.DemomanRenderer;
import com.pelmerio.tf2_mobs.client.render.DispenserRenderer;
import com.pelmerio.tf2_mobs.client.render.EngineerRenderer;
import com.pelmerio.tf2_mobs.client.render.HeavyRenderer;
import com.pelmerio.tf2_mobs.client.render.LivingBreadRenderer;
import com.pelmerio.tf2_mobs.client.render.MedicRenderer;
import com.pelmerio.tf2_mobs.client.render.PyroRenderer;
import com.pelmerio.tf2_mobs.client.render.ReanimatorRenderer;
import com.pelmerio.tf2_mobs.client.render.SaxtonAirplaneRenderer;
import com.pelmerio.tf2_mobs.client.render.SaxtonHaleRenderer;
import com.pelmerio.tf2_mobs.client.render.ScoutRenderer;
import com.pelmerio.tf2_mobs.client.render.SentryRenderer;
import com.pelmerio.tf2_mobs.client.render.SniperRenderer;
import com.pelmerio.tf2_mobs.client.render.SoldierRenderer;
import com.pelmerio.tf2_mobs.client.render.SpyRenderer;
import com.pelmerio.tf2_mobs.client.render.TeleporterRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.CrossbowSyringeRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.EnergyBallProjectileRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.FlameProjectileRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.FlareProjectileRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.HuntsmanArrowRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.NeedleRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.PipeGrenadeRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.SandvichRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.SentryRocketRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.SoldierRocketRenderer;
import com.pelmerio.tf2_mobs.client.render.projectiles.StickyBombRenderer;
import com.pelmerio.tf2_mobs.client.screen.BuildingBaseScreen;
import com.pelmerio.tf2_mobs.client.screen.MercBaseScreen;
import com.pelmerio.tf2_mobs.client.screen.ScoutStorageScreen;
import com.pelmerio.tf2_mobs.client.screen.TeamSelectScreen;
import com.pelmerio.tf2_mobs.client.screen.TeamTabletMainScreen;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItemProperties;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.registry.ModParticles;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * The MOD bus carries the loading-time registration events handled here, and Dist.CLIENT keeps the
 * class from being loaded on a dedicated server, where these client rendering classes do not
 * exist.
 */
@EventBusSubscriber(modid = "tf2_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {

    /**
     * Each .get() resolves a deferred registry entry, so this must run after entity registration
     * has finished. The event fires at that point in loading.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The Class::new references are factories. The render dispatcher calls them later with its
        // own context, so no renderer is created inside this method.
        event.registerEntityRenderer(ModEntities.SANDVICH.get(), SandvichRenderer::new);
        event.registerEntityRenderer(ModEntities.SENTRY_ROCKET.get(), SentryRocketRenderer::new);
        event.registerEntityRenderer(ModEntities.SOLDIER_ROCKET.get(), SoldierRocketRenderer::new);
        // The direct-hit and black-box rockets reuse the soldier rocket renderer class. Any
        // difference in how they look has to come from inside that renderer or from a dedicated
        // renderer registered here.
        event.registerEntityRenderer(ModEntities.DIRECTHIT_ROCKET.get(), SoldierRocketRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACKBOX_ROCKET.get(), SoldierRocketRenderer::new);
        event.registerEntityRenderer(ModEntities.PIPE_BOMB.get(), PipeGrenadeRenderer::new);
        // The loch bomb shares the pipe grenade renderer in the same way.
        event.registerEntityRenderer(ModEntities.LOCH_BOMB.get(), PipeGrenadeRenderer::new);
        event.registerEntityRenderer(ModEntities.STICKY_BOMB.get(), StickyBombRenderer::new);
        event.registerEntityRenderer(ModEntities.SYRINGE_PROJECTILE.get(), NeedleRenderer::new);
        event.registerEntityRenderer(ModEntities.CROSSBOW_SYRINGE_PROJECTILE.get(), CrossbowSyringeRenderer::new);

        event.registerEntityRenderer(ModEntities.FLAME_PROJECTILE.get(), FlameProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.FLARE_PROJECTILE.get(), FlareProjectileRenderer::new);
        // The vanilla ThrownItemRenderer draws the item the projectile supplies as a flat,
        // camera-facing sprite, so both jar projectiles need no custom renderer.
        event.registerEntityRenderer(ModEntities.THROWN_JARATE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWN_MAD_MILK.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HUNTSMAN_ARROW.get(), HuntsmanArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.ENERGY_BALL.get(), EnergyBallProjectileRenderer::new);

        // RED and BLU buildings are separate entity types that point at the same renderer classes.
        // Any team colouring has to be decided inside each renderer from the entity it is given.
        event.registerEntityRenderer(ModEntities.RED_SENTRY.get(), SentryRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_DISPENSER.get(), DispenserRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_TELEPORTER.get(), TeleporterRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_SENTRY.get(), SentryRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_DISPENSER.get(), DispenserRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_TELEPORTER.get(), TeleporterRenderer::new);

        event.registerEntityRenderer(ModEntities.REANIMATOR.get(), ReanimatorRenderer::new);

        // The same one-renderer-per-class pairing applies to every mercenary and banner team
        // variant below.
        event.registerEntityRenderer(ModEntities.RED_HEAVY.get(), HeavyRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_HEAVY.get(), HeavyRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SCOUT.get(), ScoutRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_SCOUT.get(), ScoutRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_ENGINEER.get(), EngineerRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_ENGINEER.get(), EngineerRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SNIPER.get(), SniperRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_SNIPER.get(), SniperRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SOLDIER.get(), SoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_SOLDIER.get(), SoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_DEMOMAN.get(), DemomanRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_DEMOMAN.get(), DemomanRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_MEDIC.get(), MedicRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_MEDIC.get(), MedicRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_PYRO.get(), PyroRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_PYRO.get(), PyroRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SPY.get(), SpyRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_SPY.get(), SpyRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_BANNER.get(), BannerRenderer::new);
        event.registerEntityRenderer(ModEntities.BLU_BANNER.get(), BannerRenderer::new);
        event.registerEntityRenderer(ModEntities.SAXTON_HALE.get(), SaxtonHaleRenderer::new);
        event.registerEntityRenderer(ModEntities.LIVING_BREAD.get(), LivingBreadRenderer::new);
        event.registerEntityRenderer(ModEntities.SAXTON_AIRPLANE.get(), SaxtonAirplaneRenderer::new);

    }

    /**
     * Fires while particle providers are being registered, before particle textures are loaded.
     */
    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet gives each provider the sprite set loaded for that particle type, so
        // the particle classes can pick frames from it.
        event.registerSpriteSet(ModParticles.AIRBLAST_FLASH.get(), AirblastFlashParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CRIT.get(), CritParticle.Provider::new);
    }

    /**
     * Links each menu type to a screen constructor. When the server opens a menu of that type for
     * this player, the client builds the matching screen from it.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.MERC_BASE.get(), MercBaseScreen::new);
        event.register(ModMenus.SCOUT_STORAGE.get(), ScoutStorageScreen::new);
        event.register(ModMenus.BUILDING_BASE.get(), BuildingBaseScreen::new);
        event.register(ModMenus.TEAM_SELECT.get(), TeamSelectScreen::new);
        event.register(ModMenus.TEAM_TABLET_MAIN.get(), TeamTabletMainScreen::new);
    }

    /**
     * Client setup runs in parallel with other mods' setup.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the item property registration to the main thread after the parallel
        // phase, because property registration is not meant to run concurrently.
        event.enqueueWork(ModItemProperties::register);
    }

    /**
     * Fires after the entity renderers exist, so layers can be attached to them.
     */
    @SubscribeEvent
    public static void addEffectLayers(EntityRenderersEvent.AddLayers event) {
        // ClientEffectLayers receives the whole event and decides which renderers get layers.
        ClientEffectLayers.addLayers(event);
    }

}
