/*
 * Declares the mod's entity types (projectiles, RED and BLU buildings and class mobs, and several
 * standalone creatures) as deferred entries in the game's entity type registry. Each static field
 * hands ENTITIES a supplier that builds an EntityType from a constructor reference, a hitbox size
 * and, for most entries, network tracking settings. NeoForge runs those suppliers during its
 * registry event, and each DeferredHolder then resolves to the built type. This class must be
 * loaded and ENTITIES attached to the mod event bus before that event, and no holder may be read
 * before it.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.BlackBoxRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.DirectHitRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.EnergyBallProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.LochNLoadBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.ThrownJarate;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.ThrownMadMilk;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static fields initialise in source order the first time the class is touched, and each
 * initialiser adds its entry to ENTITIES at that moment. If the class is first loaded after the
 * registry event has fired, DeferredRegister rejects the new entries with an
 * IllegalStateException.
 */
public final class ModEntities {
    /**
     * Only static members exist here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ModEntities() {}

    /**
     * Kept separate from the literal namespace passed to DeferredRegister.create below, so
     * changing one does not change the other.
     */
    public static final String MODID = "tf2_mobs";
    /**
     * The namespace given here becomes the prefix of every registry name below, so "sandvich" is
     * stored as tf2_mobs:sandvich. Saved worlds and commands refer to entities by that full name,
     * so renaming a registry path orphans existing entities, while renaming a Java field does not.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "tf2_mobs");

    /**
     * The typed holder lets callers get an EntityType<SandvichEntity> from get() without a cast.
     * Unlike the other projectiles it sets no tracking range or update interval, so it keeps the
     * builder's defaults of 5 chunks and an update every 3 ticks. Its 0.9 by 0.9 hitbox is far
     * larger than the 0.25 boxes used by the rockets.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SandvichEntity>> SANDVICH =
            ENTITIES.register("sandvich", () -> EntityType.Builder.<SandvichEntity>of(SandvichEntity::new, MobCategory.MISC)
                    .sized(0.9F, 0.9F).build("sandvich"));

    /**
     * sized takes width then height in blocks. clientTrackingRange is in chunks: 64 × 16 = 1024
     * blocks, but the server clips it to its own view distance, so at a view distance of 10 chunks
     * the rocket stays visible to players within 160 blocks. updateInterval(1) sends position and
     * motion every tick instead of every 3, so a fast projectile does not jump between positions
     * on the client.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SentryRocketEntity>> SENTRY_ROCKET =
            ENTITIES.register("sentry_rocket", () -> EntityType.Builder.<SentryRocketEntity>of(SentryRocketEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("sentry_rocket"));

    /**
     * Same tiny hitbox and per-tick syncing as the sentry rocket, but a separate type with its own
     * factory, so the two rockets can behave and render differently.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierRocketEntity>> SOLDIER_ROCKET =
            ENTITIES.register("soldier_rocket", () -> EntityType.Builder.<SoldierRocketEntity>of(SoldierRocketEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("soldier_rocket"));

    /**
     * The Java field drops the underscore that the registry path "directhit_rocket" keeps. Code
     * must use the path string, not the field name, when it looks this type up by id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DirectHitRocketEntity>> DIRECTHIT_ROCKET =
            ENTITIES.register("directhit_rocket", () -> EntityType.Builder.<DirectHitRocketEntity>of(DirectHitRocketEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("directhit_rocket"));

    /**
     * The registry path is "black_box_rocket" while the field is BLACKBOX_ROCKET. The name passed
     * to build is kept identical to the path, as in every entry here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackBoxRocketEntity>> BLACKBOX_ROCKET =
            ENTITIES.register("black_box_rocket", () -> EntityType.Builder.<BlackBoxRocketEntity>of(BlackBoxRocketEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("black_box_rocket"));

    /**
     * Bombs share the rockets' 0.25 hitbox and per-tick syncing, so their arc and bounces stay
     * smooth on the client.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PipeBombEntity>> PIPE_BOMB =
            ENTITIES.register("pipe_bomb", () -> EntityType.Builder.<PipeBombEntity>of(PipeBombEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("pipe_bomb"));

    /**
     * The registry path is the short form "loch_bomb", not the entity class name. Data files and
     * commands must use tf2_mobs:loch_bomb.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LochNLoadBombEntity>> LOCH_BOMB =
            ENTITIES.register("loch_bomb", () -> EntityType.Builder.<LochNLoadBombEntity>of(LochNLoadBombEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("loch_bomb"));

    /**
     * Registered with the same settings as the pipe bomb. Any difference between the two lives in
     * the entity class, not here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StickyBombEntity>> STICKY_BOMB =
            ENTITIES.register("sticky_bomb", () -> EntityType.Builder.<StickyBombEntity>of(StickyBombEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("sticky_bomb"));

    /**
     * At 0.1 by 0.1 this is the smallest hitbox in the file, so collision is checked against a
     * very small box around each syringe.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SyringeProjectileEntity>> SYRINGE_PROJECTILE =
            ENTITIES.register("syringe_projectile", () -> EntityType.Builder.<SyringeProjectileEntity>of(SyringeProjectileEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("syringe_projectile"));

    /**
     * The registry path "crossbow_syringe" differs from both the field and the class name. It uses
     * a 0.25 box, larger than the 0.1 box of the plain syringe.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrossbowProjectileEntity>> CROSSBOW_SYRINGE_PROJECTILE =
            ENTITIES.register("crossbow_syringe", () -> EntityType.Builder.<CrossbowProjectileEntity>of(CrossbowProjectileEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("crossbow_syringe"));

    /**
     * A 0.9 by 0.9 box makes each flame hit anything within a wider area than the 0.25
     * projectiles. Per-tick syncing keeps the rapid stream of flames visually continuous.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlameProjectileEntity>> FLAME_PROJECTILE =
            ENTITIES.register("flame_projectile", () -> EntityType.Builder.<FlameProjectileEntity>of(FlameProjectileEntity::new, MobCategory.MISC)
                    .sized(0.9F, 0.9F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("flame_projectile"));

    /**
     * Uses the same compact projectile settings as the rockets: a 0.25 box, 64-chunk tracking and
     * updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlareProjectileEntity>> FLARE_PROJECTILE =
            ENTITIES.register("flare_projectile", () -> EntityType.Builder.<FlareProjectileEntity>of(FlareProjectileEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("flare_projectile"));

    /**
     * The thrown jar gets the same compact projectile settings, which lets clients follow its
     * throw arc tick by tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownJarate>> THROWN_JARATE =
            ENTITIES.register("thrown_jarate", () -> EntityType.Builder.<ThrownJarate>of(ThrownJarate::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("thrown_jarate"));

    /**
     * Configured like the thrown jarate, so any difference between the two throwables lies only in
     * their entity classes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownMadMilk>> THROWN_MAD_MILK =
            ENTITIES.register("thrown_mad_milk", () -> EntityType.Builder.<ThrownMadMilk>of(ThrownMadMilk::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("thrown_mad_milk"));

    /**
     * Arrows use the shared 0.25 box and per-tick updates, which keeps their flight path smooth as
     * seen by clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HuntsmanArrowEntity>> HUNTSMAN_ARROW =
            ENTITIES.register("huntsman_arrow", () -> EntityType.Builder.<HuntsmanArrowEntity>of(HuntsmanArrowEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("huntsman_arrow"));

    /**
     * A 2.0 by 2.0 box, eight times the width of the other projectiles, so contact is detected a
     * full block out from the ball's centre.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyBallProjectileEntity>> ENERGY_BALL =
            ENTITIES.register("energy_ball", () -> EntityType.Builder.<EnergyBallProjectileEntity>of(EnergyBallProjectileEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("energy_ball"));


    /**
     * Buildings set no tracking range or update interval, so they keep the builder defaults of 5
     * chunks (80 blocks) and updates every 3 ticks. Because these entities barely move, the slower
     * update rate is enough. The 0.8 by 0.5 box is wider than it is tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedSentryEntity>> RED_SENTRY =
            ENTITIES.register("red_sentry", () -> EntityType.Builder.<RedSentryEntity>of(RedSentryEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("red_sentry"));

    /**
     * Uses the same footprint as the sentry, so the dispenser occupies the same 0.8 by 0.5 space.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedDispenserEntity>> RED_DISPENSER =
            ENTITIES.register("red_dispenser", () -> EntityType.Builder.<RedDispenserEntity>of(RedDispenserEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("red_dispenser"));

    /**
     * Also 0.8 by 0.5. A building's hitbox is fixed by its type and does not change with the
     * entity's state.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedTeleporterEntity>> RED_TELEPORTER =
            ENTITIES.register("red_teleporter", () -> EntityType.Builder.<RedTeleporterEntity>of(RedTeleporterEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("red_teleporter"));

    /**
     * The BLU sentry copies the RED sentry's settings, so both teams' turrets collide and sync the
     * same way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluSentryEntity>> BLU_SENTRY =
            ENTITIES.register("blu_sentry", () -> EntityType.Builder.<BluSentryEntity>of(BluSentryEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("blu_sentry"));

    /**
     * Same footprint and default tracking as the RED dispenser.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluDispenserEntity>> BLU_DISPENSER =
            ENTITIES.register("blu_dispenser", () -> EntityType.Builder.<BluDispenserEntity>of(BluDispenserEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("blu_dispenser"));

    /**
     * Same settings as the RED teleporter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluTeleporterEntity>> BLU_TELEPORTER =
            ENTITIES.register("blu_teleporter", () -> EntityType.Builder.<BluTeleporterEntity>of(BluTeleporterEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.5F)
                    .build("blu_teleporter"));

    /**
     * At 0.4 tall, half the sentry's height, this is the flattest entity registered here. It keeps
     * the default tracking values.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReanimatorEntity>> REANIMATOR =
            ENTITIES.register("reanimator", () -> EntityType.Builder.<ReanimatorEntity>of(ReanimatorEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.4F)
                    .build("reanimator"));

    /**
     * Class mobs use a tracking range of 9 chunks, so clients see them up to 144 blocks away,
     * compared with 80 blocks at the default of 5. Eye height is derived from the box height
     * unless the entity class overrides it. For example, 1.9 × 0.85 gives 1.615.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedHeavyEntity>> RED_HEAVY =
            ENTITIES.register("red_heavy", () -> EntityType.Builder.<RedHeavyEntity>of(RedHeavyEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.9F)
                    .clientTrackingRange(9)
                    .build("red_heavy"));

    /**
     * Each BLU class copies its RED counterpart's size and tracking, so changing one team's size
     * needs the matching change on the other.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluHeavyEntity>> BLU_HEAVY =
            ENTITIES.register("blu_heavy", () -> EntityType.Builder.<BluHeavyEntity>of(BluHeavyEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.9F)
                    .clientTrackingRange(9)
                    .build("blu_heavy"));

    /**
     * At 0.68 wide the scout is slightly narrower than the 0.7 boxes of most other classes, which
     * lets it fit through the same gaps with a little more room.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedScoutEntity>> RED_SCOUT =
            ENTITIES.register("red_scout", () -> EntityType.Builder.<RedScoutEntity>of(RedScoutEntity::new, MobCategory.MISC)
                    .sized(0.68F, 1.75F)
                    .clientTrackingRange(9)
                    .build("red_scout"));

    /**
     * Matches RED_SCOUT at 0.68 by 1.75.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluScoutEntity>> BLU_SCOUT =
            ENTITIES.register("blu_scout", () -> EntityType.Builder.<BluScoutEntity>of(BluScoutEntity::new, MobCategory.MISC)
                    .sized(0.68F, 1.75F)
                    .clientTrackingRange(9)
                    .build("blu_scout"));

    /**
     * At 1.7 tall the engineer is shorter than the 1.8 classes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedEngineerEntity>> RED_ENGINEER =
            ENTITIES.register("red_engineer", () -> EntityType.Builder.<RedEngineerEntity>of(RedEngineerEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.7F)
                    .clientTrackingRange(9)
                    .build("red_engineer"));

    /**
     * Matches RED_ENGINEER at 0.7 by 1.7.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluEngineerEntity>> BLU_ENGINEER =
            ENTITIES.register("blu_engineer", () -> EntityType.Builder.<BluEngineerEntity>of(BluEngineerEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.7F)
                    .clientTrackingRange(9)
                    .build("blu_engineer"));

    /**
     * All class mobs use MobCategory.MISC, which vanilla natural spawning does not draw from, so
     * none of them appear through the natural spawn cycle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedSniperEntity>> RED_SNIPER =
            ENTITIES.register("red_sniper", () -> EntityType.Builder.<RedSniperEntity>of(RedSniperEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("red_sniper"));

    /**
     * Matches RED_SNIPER at 0.7 by 1.8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluSniperEntity>> BLU_SNIPER =
            ENTITIES.register("blu_sniper", () -> EntityType.Builder.<BluSniperEntity>of(BluSniperEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("blu_sniper"));

    /**
     * Shares the 0.7 by 1.8 box with the sniper and medic.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedSoldierEntity>> RED_SOLDIER =
            ENTITIES.register("red_soldier", () -> EntityType.Builder.<RedSoldierEntity>of(RedSoldierEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("red_soldier"));

    /**
     * Matches RED_SOLDIER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluSoldierEntity>> BLU_SOLDIER =
            ENTITIES.register("blu_soldier", () -> EntityType.Builder.<BluSoldierEntity>of(BluSoldierEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("blu_soldier"));

    /**
     * This box is 0.75 wide.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedDemomanEntity>> RED_DEMOMAN =
            ENTITIES.register("red_demoman", () -> EntityType.Builder.<RedDemomanEntity>of(RedDemomanEntity::new, MobCategory.MISC)
                    .sized(0.75F, 1.8F)
                    .clientTrackingRange(9)
                    .build("red_demoman"));

    /**
     * This box is 0.7 wide.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluDemomanEntity>> BLU_DEMOMAN =
            ENTITIES.register("blu_demoman", () -> EntityType.Builder.<BluDemomanEntity>of(BluDemomanEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("blu_demoman"));

    /**
     * Same 0.7 by 1.8 box and 9-chunk tracking as the sniper and soldier.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedMedicEntity>> RED_MEDIC =
            ENTITIES.register("red_medic", () -> EntityType.Builder.<RedMedicEntity>of(RedMedicEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("red_medic"));

    /**
     * Matches RED_MEDIC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluMedicEntity>> BLU_MEDIC =
            ENTITIES.register("blu_medic", () -> EntityType.Builder.<BluMedicEntity>of(BluMedicEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.8F)
                    .clientTrackingRange(9)
                    .build("blu_medic"));

    /**
     * At 1.78 tall, the box is slightly shorter than the 1.8 classes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedPyroEntity>> RED_PYRO =
            ENTITIES.register("red_pyro", () -> EntityType.Builder.<RedPyroEntity>of(RedPyroEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.78F)
                    .clientTrackingRange(9)
                    .build("red_pyro"));

    /**
     * Matches RED_PYRO at 0.7 by 1.78.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluPyroEntity>> BLU_PYRO =
            ENTITIES.register("blu_pyro", () -> EntityType.Builder.<BluPyroEntity>of(BluPyroEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.78F)
                    .clientTrackingRange(9)
                    .build("blu_pyro"));

    /**
     * Shares the scout's 0.68 width but stands 1.8 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedSpyEntity>> RED_SPY =
            ENTITIES.register("red_spy", () -> EntityType.Builder.<RedSpyEntity>of(RedSpyEntity::new, MobCategory.MISC)
                    .sized(0.68F, 1.8F)
                    .clientTrackingRange(9)
                    .build("red_spy"));

    /**
     * Matches RED_SPY.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluSpyEntity>> BLU_SPY =
            ENTITIES.register("blu_spy", () -> EntityType.Builder.<BluSpyEntity>of(BluSpyEntity::new, MobCategory.MISC)
                    .sized(0.68F, 1.8F)
                    .clientTrackingRange(9)
                    .build("blu_spy"));

    /**
     * At 3.0 blocks tall this is the tallest box here apart from the airplane. It uses the class
     * mobs' 9-chunk tracking rather than the building defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedTeamBannerEntity>> RED_BANNER =
            ENTITIES.register("red_banner", () -> EntityType.Builder.<RedTeamBannerEntity>of(RedTeamBannerEntity::new, MobCategory.MISC)
                    .sized(1.0F, 3.0F)
                    .clientTrackingRange(9)
                    .build("red_banner"));

    /**
     * Matches RED_BANNER at 1.0 by 3.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BluTeamBannerEntity>> BLU_BANNER =
            ENTITIES.register("blu_banner", () -> EntityType.Builder.<BluTeamBannerEntity>of(BluTeamBannerEntity::new, MobCategory.MISC)
                    .sized(1.0F, 3.0F)
                    .clientTrackingRange(9)
                    .build("blu_banner"));

    /**
     * Registered without a tracking range, so it is tracked only to the default 5 chunks even
     * though its 0.95 by 2.5 box is larger than any class mob's.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SaxtonHaleEntity>> SAXTON_HALE =
            ENTITIES.register("saxton_hale", () -> EntityType.Builder.<SaxtonHaleEntity>of(SaxtonHaleEntity::new, MobCategory.MISC)
                    .sized(0.95F, 2.5F)
                    .build("saxton_hale"));

    /**
     * A 0.4 by 0.4 box, the smallest of the non-projectile entities. It keeps the default tracking
     * values.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LivingBreadEntity>> LIVING_BREAD =
            ENTITIES.register("living_bread", () -> EntityType.Builder.<LivingBreadEntity>of(LivingBreadEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .build("living_bread"));

    /**
     * The 6.0 by 3.0 box is by far the largest here. A tracking range of 16 chunks (256 blocks,
     * still clipped by the server's view distance) and per-tick updates keep the moving aircraft
     * visible and smooth from afar.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SaxtonAirplaneEntity>> SAXTON_AIRPLANE =
            ENTITIES.register("saxton_airplane", () -> EntityType.Builder.<SaxtonAirplaneEntity>of(SaxtonAirplaneEntity::new, MobCategory.MISC)
                    .sized(6.0F, 3.0F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("saxton_airplane"));

}
