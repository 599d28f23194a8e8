/*
 * Declares every item the mod adds as a static DeferredItem handle, all queued on the single ITEMS
 * register under the mod id. Each register call stores a supplier, not an item. The item objects
 * are built only when the game's item registry is populated, which is why the lambdas can safely
 * refer to entity types, blocks and jukebox song keys from the sibling registry classes. Other
 * code reaches an item through its handle, and that handle's get() works only after registration
 * has run. The string passed to register is the item's persistent id, not the Java field name, so
 * models, language keys, recipes and saved worlds all follow that string.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.item.AmmoBoxItem;
import com.pelmerio.tf2_mobs.common.item.AustraliumIngotItem;
import com.pelmerio.tf2_mobs.common.item.AustraliumTransmitterItem;
import com.pelmerio.tf2_mobs.common.item.DispenserBoxItem;
import com.pelmerio.tf2_mobs.common.item.EyelanderItem;
import com.pelmerio.tf2_mobs.common.item.HealingCompoundItem;
import com.pelmerio.tf2_mobs.common.item.InvisibilityWatchItem;
import com.pelmerio.tf2_mobs.common.item.JarateItem;
import com.pelmerio.tf2_mobs.common.item.JaratePillsItem;
import com.pelmerio.tf2_mobs.common.item.LivingBreadBucketItem;
import com.pelmerio.tf2_mobs.common.item.MadMilkItem;
import com.pelmerio.tf2_mobs.common.item.RaidItem;
import com.pelmerio.tf2_mobs.common.item.ReanimatorItem;
import com.pelmerio.tf2_mobs.common.item.SandvichItem;
import com.pelmerio.tf2_mobs.common.item.SaxtonHatItem;
import com.pelmerio.tf2_mobs.common.item.SentryBoxItem;
import com.pelmerio.tf2_mobs.common.item.SuspiciousBreadItem;
import com.pelmerio.tf2_mobs.common.item.TeleporterBoxItem;
import com.pelmerio.tf2_mobs.common.item.Tf2TeamWandItem;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeItem;
import com.pelmerio.tf2_mobs.common.item.scout_shoes.ScoutShoesItem;
import com.pelmerio.tf2_mobs.common.item.spawners.TeamBannerSpawnerItem;
import com.pelmerio.tf2_mobs.common.item.spawners.TeamSpawnItem;
import com.pelmerio.tf2_mobs.common.item.strangifier.StrangifierItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.AustraliumTeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Compile-time constant, so ModJukeboxSongs, ModKeyMappings and ModLootModifiers get the
     * inlined value without forcing this class to initialise; it is the namespace of every id
     * registered in all four classes.
     */
    public static final String MODID = "tf2_mobs";

    /**
     * Holds the pending item suppliers; none of them runs until this register is attached to the
     * mod event bus and the item registry event fires, and NeoForge rejects a second registration
     * under the same name in one register.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems(MODID);

    /**
     * The egg receives the ModEntities holder itself rather than its get() result, so the entity
     * type is resolved lazily by the egg instead of at item construction; both colours are packed
     * 0xRRGGBB ints.
     */
    public static final DeferredItem<DeferredSpawnEggItem> RED_HEAVY_SPAWN_EGG =
        ITEMS.register("red_heavy_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_HEAVY,
                0xFFFFFF,   // background
                0xFFFFFF,   // spots
                new Item.Properties()
            )
        );

    /**
     * The RED and BLU egg pairs from here down differ only in the registry name and the entity
     * holder, so adding a class means one entry per team, each with its own id and ModEntities
     * field.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BLU_HEAVY_SPAWN_EGG =
        ITEMS.register("blu_heavy_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_HEAVY,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_SCOUT_SPAWN_EGG =
        ITEMS.register("red_scout_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_SCOUT,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    /**
     * Scout eggs follow the heavy pattern exactly, including identical background and spot
     * colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BLU_SCOUT_SPAWN_EGG =
        ITEMS.register("blu_scout_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_SCOUT,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_ENGINEER_SPAWN_EGG =
        ITEMS.register("red_engineer_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_ENGINEER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_ENGINEER_SPAWN_EGG =
        ITEMS.register("blu_engineer_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_ENGINEER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_SNIPER_SPAWN_EGG =
        ITEMS.register("red_sniper_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_SNIPER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_SNIPER_SPAWN_EGG =
        ITEMS.register("blu_sniper_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_SNIPER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_SOLDIER_SPAWN_EGG =
        ITEMS.register("red_soldier_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_SOLDIER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_SOLDIER_SPAWN_EGG =
        ITEMS.register("blu_soldier_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_SOLDIER,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_DEMOMAN_SPAWN_EGG =
        ITEMS.register("red_demoman_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_DEMOMAN,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_DEMOMAN_SPAWN_EGG =
        ITEMS.register("blu_demoman_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_DEMOMAN,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_MEDIC_SPAWN_EGG =
        ITEMS.register("red_medic_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_MEDIC,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_MEDIC_SPAWN_EGG =
        ITEMS.register("blu_medic_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_MEDIC,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_PYRO_SPAWN_EGG =
        ITEMS.register("red_pyro_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_PYRO,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_PYRO_SPAWN_EGG =
        ITEMS.register("blu_pyro_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_PYRO,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> RED_SPY_SPAWN_EGG =
        ITEMS.register("red_spy_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.RED_SPY,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    public static final DeferredItem<DeferredSpawnEggItem> BLU_SPY_SPAWN_EGG =
        ITEMS.register("blu_spy_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.BLU_SPY,
                0xFFFFFF,
                0xFFFFFF,
                new Item.Properties()
            )
        );

    /**
     * The Tf2Team constant passed in is the only difference from the BLU entry below; stacksTo(1)
     * keeps each team spawn item a single-item stack.
     */
    public static final DeferredItem<TeamSpawnItem> RED_TEAM_SPAWN =
        ITEMS.register("red_team_spawn",
            () -> new TeamSpawnItem(Tf2Team.RED, new Item.Properties().stacksTo(1)));

    public static final DeferredItem<TeamSpawnItem> BLU_TEAM_SPAWN =
        ITEMS.register("blu_team_spawn",
            () -> new TeamSpawnItem(Tf2Team.BLU, new Item.Properties().stacksTo(1)));

    /**
     * Built like a spawn egg, with an entity holder and two packed colours, but through
     * TeamBannerSpawnerItem, and with no stacksTo call it keeps the Item.Properties default of 64.
     */
    public static final DeferredItem<TeamBannerSpawnerItem> RED_BANNER =
        ITEMS.register("red_banner",
            () -> new TeamBannerSpawnerItem(
                ModEntities.RED_BANNER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()
            )
        );

    public static final DeferredItem<TeamBannerSpawnerItem> BLU_BANNER =
        ITEMS.register("blu_banner",
            () -> new TeamBannerSpawnerItem(
                ModEntities.BLU_BANNER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()
            )
        );

    /**
     * Unlike the team eggs, which use one colour for both layers, this egg gives background and
     * spots different packed values.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SAXTON_HALE_SPAWN_EGG =
        ITEMS.register("saxton_hale_spawn",
            () -> new DeferredSpawnEggItem(
                ModEntities.SAXTON_HALE,
                0xD18339,   // background
                0x26331F,   // spots
                new Item.Properties()
            )
        );

    /**
     * The regular and Australium tablets are separate item classes with separate ids, both limited
     * to one per stack.
     */
    public static final DeferredItem<TeamTabletItem> TEAM_TABLET =
        ITEMS.register("team_tablet", () -> new TeamTabletItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<AustraliumTeamTabletItem> AUSTRALIUM_TEAM_TABLET =
        ITEMS.register("australium_team_tablet", () -> new AustraliumTeamTabletItem(new Item.Properties().stacksTo(1)));

    /**
     * The three placeable boxes all stack to 1, while the ammo box below stacks to 16.
     */
    public static final DeferredItem<DispenserBoxItem> DISPENSER_BOX =
        ITEMS.register("dispenser_box", () -> new DispenserBoxItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<SentryBoxItem> SENTRY_BOX =
        ITEMS.register("sentry_box", () -> new SentryBoxItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<TeleporterBoxItem> TELEPORTER_BOX =
        ITEMS.register("teleporter_box", () -> new TeleporterBoxItem(new Item.Properties().stacksTo(1)));

    /**
     * Ammo boxes, Jarate and Mad Milk stack to 16; items whose properties never call stacksTo keep
     * the default of 64.
     */
    public static final DeferredItem<AmmoBoxItem> AMMO_BOX =
        ITEMS.register("ammo_box", () -> new AmmoBoxItem(new Item.Properties().stacksTo(16)));

    public static final DeferredItem<RaidItem> RAID_ITEM =
        ITEMS.register("raid_item", () -> new RaidItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<AustraliumTransmitterItem> AUSTRALIUM_TRANSMITTER =
        ITEMS.register("australium_transmitter", () -> new AustraliumTransmitterItem(new Item.Properties().stacksTo(1)));

    /**
     * durability(8) gives the sandvich a maximum damage of 8, so it carries a damage bar and is a
     * single-item stack; the stacksTo(1) before it agrees with that.
     */
    public static final DeferredItem<SandvichItem> SANDVICH =
        ITEMS.register("sandvich", () -> new SandvichItem(new Item.Properties().stacksTo(1).durability(8)));

    /**
     * The registry id is medic_compound while the field and class say healing compound; renaming
     * the field is harmless, but changing the string changes the item's id in resources and saved
     * worlds.
     */
    public static final DeferredItem<HealingCompoundItem> HEALING_COMPOUND =
        ITEMS.register("medic_compound", () -> new HealingCompoundItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<JarateItem> JARATE =
        ITEMS.register("jarate", () -> new JarateItem(new Item.Properties().stacksTo(16)));

    public static final DeferredItem<MadMilkItem> MAD_MILK =
        ITEMS.register("mad_milk", () -> new MadMilkItem(new Item.Properties().stacksTo(16)));

    /**
     * Pills set the stack size to 64 explicitly, the same value Item.Properties uses by default,
     * unlike the 16-stack jars above.
     */
    public static final DeferredItem<JaratePillsItem> JARATE_PILLS =
        ITEMS.register("jarate_pills", () -> new JaratePillsItem(new Item.Properties().stacksTo(64)));

    public static final DeferredItem<ScoutShoesItem> SCOUT_SHOES =
        ITEMS.register("scout_shoes", () -> new ScoutShoesItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<SaxtonHatItem> SAXTON_HAT =
        ITEMS.register("saxton_hat", () -> new SaxtonHatItem(new Item.Properties().stacksTo(1)));

    /**
     * Registered under eyelander_sword, which differs from the field name; data and asset files
     * must use that id.
     */
    public static final DeferredItem<EyelanderItem> EYELANDER =
        ITEMS.register("eyelander_sword", () -> new EyelanderItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<CharginTargeItem> CHARGIN_TARGE =
        ITEMS.register("chargin_targe", () -> new CharginTargeItem(new Item.Properties().stacksTo(1)));

    /**
     * No stacksTo call, so this item, the ingot, the strangifier and the reanimator below keep the
     * default stack size of 64.
     */
    public static final DeferredItem<InvisibilityWatchItem> INVISIBILITY_WATCH =
        ITEMS.register("invisibility_watch", () -> new InvisibilityWatchItem(new Item.Properties()));

    public static final DeferredItem<SuspiciousBreadItem> SUSPICIOUS_BREAD =
        ITEMS.register("suspicious_bread", () -> new SuspiciousBreadItem(new Item.Properties().stacksTo(64)));

    /**
     * The living bread entity holder is passed without calling get() here, so building this item
     * does not itself resolve the entity type.
     */
    public static final DeferredItem<LivingBreadBucketItem> LIVING_BREAD_BUCKET =
        ITEMS.register(
            "living_bread_bucket",
            () -> new LivingBreadBucketItem(
                ModEntities.LIVING_BREAD,
                new Item.Properties().stacksTo(1)
            )
        );

    public static final DeferredItem<AustraliumIngotItem> AUSTRALIUM_INGOT =
        ITEMS.register("australium_ingot", () -> new AustraliumIngotItem(new Item.Properties()));

    /**
     * get() runs inside the supplier, so the block is resolved only when the item registry fills,
     * which NeoForge does after blocks are registered; calling it at field initialisation would
     * fail because the block would not exist yet.
     */
    public static final DeferredItem<BlockItem> AUSTRALIUM_ORE =
        ITEMS.register(
            "australium_ore",
            () -> new BlockItem(ModBlocks.AUSTRALIUM_ORE.get(), new Item.Properties())
        );

    /**
     * Each ore block needs its own BlockItem; without one the block has no item form to hold,
     * place or show in inventories.
     */
    public static final DeferredItem<BlockItem> DEEPSLATE_AUSTRALIUM_ORE =
        ITEMS.register(
            "deepslate_australium_ore",
            () -> new BlockItem(ModBlocks.DEEPSLATE_AUSTRALIUM_ORE.get(), new Item.Properties())
        );

    /**
     * A plain Item with no behaviour of its own, only an id and default properties.
     */
    public static final DeferredItem<Item> RAW_AUSTRALIUM =
        ITEMS.register("raw_australium", () -> new Item(new Item.Properties()));

    public static final DeferredItem<StrangifierItem> STRANGIFIER =
        ITEMS.register("strangifier", () -> new StrangifierItem(new Item.Properties()));

    public static final DeferredItem<ReanimatorItem> REANIMATOR =
        ITEMS.register("reanimator", () -> new ReanimatorItem(new Item.Properties()));

    /**
     * Limited to one per stack like the other tool-style items above.
     */
    public static final DeferredItem<Tf2TeamWandItem> TF2_TEAM_WAND =
        ITEMS.register("tf2_team_wand", () -> new Tf2TeamWandItem(new Item.Properties().stacksTo(1)));

    // ── Checkpoint blocks ────────────────────────────────────────────────────────

    public static final DeferredItem<BlockItem> RED_CHECKPOINT =
        ITEMS.register("red_checkpoint",
            () -> new BlockItem(ModBlocks.RED_CHECKPOINT.get(), new Item.Properties()));

    /**
     * Checkpoint items wrap their blocks the same way as the ores, with one BlockItem per team
     * block and the block resolved inside the supplier.
     */
    public static final DeferredItem<BlockItem> BLU_CHECKPOINT =
        ITEMS.register("blu_checkpoint",
            () -> new BlockItem(ModBlocks.BLU_CHECKPOINT.get(), new Item.Properties()));

    // ── Music discs ───────────────────────────────────────────────────────────

    public static final DeferredItem<Item> MEDIC_DISC =
        ITEMS.register("medic_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.MEDIC)));

    /**
     * Each disc is an ordinary Item made playable through jukeboxPlayable, which stores only the
     * song's ResourceKey; the song data is looked up in the data-driven jukebox song registry, so
     * each key needs a matching song entry with the same id.
     */
    public static final DeferredItem<Item> DEMOMAN_DISC =
        ITEMS.register("demoman_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.DEMOMAN)));

    public static final DeferredItem<Item> SOLDIER_DISC =
        ITEMS.register("soldier_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.SOLDIER)));

    public static final DeferredItem<Item> ENGINEER_DISC =
        ITEMS.register("engineer_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.ENGINEER)));

    /**
     * All discs share the same properties: a single-item stack and RARE rarity, which changes only
     * how the name is coloured.
     */
    public static final DeferredItem<Item> SAXTON_DISC =
        ITEMS.register("saxton_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.SAXTON)));

    public static final DeferredItem<Item> RED_DISC =
        ITEMS.register("red_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.RED)));

    public static final DeferredItem<Item> BLU_DISC =
        ITEMS.register("blu_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.BLU)));

    /**
     * Adding another disc takes a new key in ModJukeboxSongs plus an entry here following the same
     * pattern.
     */
    public static final DeferredItem<Item> KAZOTSKY_DISC =
        ITEMS.register("kazotsky_disc",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .jukeboxPlayable(ModJukeboxSongs.KAZOTSKY)));

    /**
     * Private constructor; the class only holds static handles and is never instantiated.
     */
    private ModItems() {}
}
