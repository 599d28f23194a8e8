/*
 * Declares the mod's common settings as a tree of NeoForge config values and builds the spec that
 * backs them. The static initializer makes one builder and passes it to Common, which constructs
 * General, Spawning and Mobs in turn. Each section constructor pushes its own path segment,
 * defines its values (mostly through spaced, so each gets a comment preceded by a blank line) and
 * pops before returning, so the nesting of constructors decides the dotted key paths such as
 * mobs.buildings.sentry.damageMultiplier. The builder becomes SPEC only after every value is
 * defined, and other code reads settings through the final value handles reachable from COMMON.
 */
package com.pelmerio.tf2_mobs.common.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Static holder that is never instantiated; the nested section classes are built only from the
 * static initializer below, by way of Common.
 */
public final class ModCommonConfig {

    /**
     * Built spec covering every value defined under COMMON; the handles in COMMON take their
     * values from whichever loaded config this spec is attached to.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Root of all value handles; its sub-objects mirror the file's top-level tables general,
     * spawning and mobs.
     */
    public static final Common COMMON;

    static {
        // Single builder shared by every section constructor; its push/pop stack carries the
        // current path, so each constructor must leave it balanced or later keys would land in the
        // wrong table.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // COMMON has to be constructed first because build() captures only the values already
        // defined on the builder.
        COMMON = new Common(builder);

        SPEC = builder.build();
    }

    // Prepends an empty line so each entry's comment is visually separated in the config file
    private static ModConfigSpec.Builder spaced(ModConfigSpec.Builder b, String... lines) {
        // Example: lines {"A", "B"} produce a three-element array with "A" and "B" moved to
        // indexes 1 and 2, so the caller's own lines keep their order after the inserted first
        // line.
        String[] out = new String[lines.length + 1];
        out[0] = "";
        System.arraycopy(lines, 0, out, 1, lines.length);
        // A comment set here attaches to the next value defined on this builder, which is why
        // every call site chains define or defineInRange directly onto the returned builder with
        // nothing defined in between.
        return b.comment(out);
    }

    // ------------------------------------------------------------
    // ROOT
    // ------------------------------------------------------------
    public static final class Common {
        public final General general;
        public final Spawning spawning;
        public final Mobs mobs;

        /**
         * Package-private so only the static initializer builds it; the construction order sets
         * the table order in the spec: general, then spawning, then mobs.
         */
        Common(ModConfigSpec.Builder b) {
            this.general = new General(b);
            this.spawning = new Spawning(b);
            this.mobs = new Mobs(b);
        }
    }

    // ------------------------------------------------------------
    // GENERAL
    // ------------------------------------------------------------
    public static final class General {
        // General behavior
        public final ModConfigSpec.BooleanValue mercDespawnInPeaceful;
        /**
         * Range 0..100; as a plain factor the default turns a 10-point hit into 8.
         */
        public final ModConfigSpec.DoubleValue damageMultiplierVsPlayer;
        public final ModConfigSpec.BooleanValue allowRandomCrits;

        // Hiring
        public final ModConfigSpec.ConfigValue<String> hireItem;
        /**
         * Range 1..64 on both cost bounds; the spec checks each bound on its own, so the relation
         * the max comment asks for is not enforced here.
         */
        public final ModConfigSpec.IntValue hireCostMin;
        public final ModConfigSpec.IntValue hireCostMax;

        // AI / targeting
        public final ModConfigSpec.BooleanValue mercOwnerCountsAsPlayerKillDrops;
        /**
         * Lists of entity type ids kept as raw strings; each entry is checked by the predicate
         * passed to defineListAllowEmpty below.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> neutralMobs;
        public final ModConfigSpec.ConfigValue<List<? extends String>> alwaysValidTargets;

        // Sandvich
        public final ModConfigSpec.ConfigValue<List<? extends String>> sandvichPickupBlacklist;

        // Merc leveling
        public final ModConfigSpec.BooleanValue mercLevelingEnabled;
        /**
         * Leveling values: an XP base plus multipliers that the config comments describe as
         * geometric, base * mult^level.
         */
        public final ModConfigSpec.IntValue mercLevelXpBase;
        public final ModConfigSpec.DoubleValue mercLevelXpMult;
        public final ModConfigSpec.DoubleValue mercLevelHealthMult;
        public final ModConfigSpec.DoubleValue mercLevelDamageMult;
        public final ModConfigSpec.DoubleValue mercLevelSpeedMult;

        // Game rules / onboarding
        public final ModConfigSpec.BooleanValue giveTeamTabletOnFirstJoin;
        public final ModConfigSpec.BooleanValue assignPlayerToOppositeTeamOnMercKill;

        /**
         * Everything defined between the push and the pop at the end lands under the general
         * table, e.g. general.hireItem.
         */
        General(ModConfigSpec.Builder b) {
            b.push("general");

            // Keys are written in the order they are defined here, which differs from the order
            // the fields are declared above.
            assignPlayerToOppositeTeamOnMercKill = spaced(
                    b,
                    "If true, a player with no team who kills a mercenary is automatically assigned to the opposite team."
            ).define("assignPlayerToOppositeTeamOnMercKill", true);

            giveTeamTabletOnFirstJoin = spaced(
                    b,
                    "Whether a player should receive Team Tablet on their first join to the world."
            ).define("giveTeamTabletOnFirstJoin", false);

            // Off by default, so mercenaries stay in Peaceful unless this is turned on.
            mercDespawnInPeaceful = spaced(
                    b,
                    "If true, mercenaries will despawn in Peaceful difficulty."
            ).define("mercDespawnInPeaceful", false);

            // The upper bound of 100 allows raising damage to players as well as lowering it.
            damageMultiplierVsPlayer = spaced(
                    b,
                    "Global damage multiplier applied when a mercenary damages a player."
            ).defineInRange("damageMultiplierVsPlayer", 0.8, 0.0, 100.0);

            allowRandomCrits = spaced(
                    b,
                    "If true, mercenaries can roll random critical hits."
            ).define("allowRandomCrits", true);

            // Plain string with no predicate beyond the type check, so a malformed id passes the
            // spec and has to be handled wherever the item is resolved.
            hireItem = spaced(
                    b,
                    "Item used as payment for hiring mercenaries. Format: 'modid:item_id'."
            ).define("hireItem", "minecraft:emerald_block");

            // Default cost is drawn between 9 and 12; both bounds share the range 1..64.
            hireCostMin = spaced(
                    b,
                    "Minimum random hiring cost."
            ).defineInRange("hireCostMin", 9, 1, 64);

            // Nothing in the builder compares this with hireCostMin; setting it lower than the
            // minimum is still accepted by the spec.
            hireCostMax = spaced(
                    b,
                    "Maximum random hiring cost. Must be >= hireCostMin."
            ).defineInRange("hireCostMax", 12, 1, 64);

            // Enabled by default, so owned mercenaries' kills count toward player-only loot unless
            // disabled.
            mercOwnerCountsAsPlayerKillDrops = spaced(
                    b,
                    "If true, kills made by owned mercenaries make mobs drop 'killed by player' loot."
            ).define("mercOwnerCountsAsPlayerKillDrops", true);

            // Predicate shared by the id lists: an element must be a String, not blank, and parse
            // as a resource location after surrounding whitespace is trimmed; the stored entry
            // keeps its untrimmed text, so only the trimmed form was checked. An empty list is
            // accepted because defineListAllowEmpty is used.
            neutralMobs = spaced(
                    b,
                    "List of entity types that will never fight mercenaries (and mercenaries will not fight them).",
                    "Format: 'modid:entity_id'. Example: 'minecraft:iron_golem'."
            ).defineListAllowEmpty(
                    "neutralMobs",
                    List.of("minecraft:iron_golem", "minecraft:villager", "dummmmmmy:target_dummy", "minecraft:armor_stand"),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );

            // Empty by default, so no entity type is forced as a target until one is listed.
            alwaysValidTargets = spaced(
                    b,
                    "List of entity types that mercenaries will always try to fight.",
                    "Format: 'modid:entity_id'. Example: 'minecraft:zombie'."
            ).defineListAllowEmpty(
                    "alwaysValidTargets",
                    List.of(),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );

            // Default entries cover this mod's sentry, dispenser and teleporter for both teams
            // plus the reanimator.
            sandvichPickupBlacklist = spaced(
                    b,
                    "List of entity types that cannot pick up Sandvich.",
                    "Format: 'modid:entity_id'. Example: 'minecraft:iron_golem'."
            ).defineListAllowEmpty(
                    "sandvichPickupBlacklist",
                    List.of(
                            "tf2_mobs:blu_sentry",
                            "tf2_mobs:red_sentry",
                            "tf2_mobs:blu_teleporter",
                            "tf2_mobs:red_teleporter",
                            "tf2_mobs:blu_dispenser",
                            "tf2_mobs:red_dispenser",
                            "tf2_mobs:reanimator"
                    ),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );

            // Master switch for leveling; the XP and stat multipliers below are defined either
            // way.
            mercLevelingEnabled = spaced(
                    b,
                    "If true, mercenaries can be leveled up by their owner using player XP."
            ).define("mercLevelingEnabled", true);

            // Worked cost by the stated progression with defaults: level 0 to 1 costs 160, 1 to 2
            // costs 160 * 1.45 = 232, 2 to 3 costs 336.4. A base of 0 is allowed by the range.
            mercLevelXpBase = spaced(
                    b,
                    "Base XP points required for upgrade from level 0 to 1."
            ).defineInRange("mercLevelXpBase", 160, 0, 1_000_000);

            // Lower bound 1.0 means each level costs at least as much as the one before under the
            // geometric rule.
            mercLevelXpMult = spaced(
                    b,
                    "Multiplier applied to XP cost each next level (geometric progression)."
            ).defineInRange("mercLevelXpMult", 1.45, 1.0, 100.0);

            // By base * mult^level, 1.096^5 is about 1.58, so a 20-health base reaches about 31.6
            // at level 5.
            mercLevelHealthMult = spaced(
                    b,
                    "Multiplier applied to MAX_HEALTH each level (base * mult^level)."
            ).defineInRange("mercLevelHealthMult", 1.096, 1.0, 100.0);

            // With the default, 1.05^10 is about 1.63, so damage at level 10 is roughly 63% above
            // base.
            mercLevelDamageMult = spaced(
                    b,
                    "Multiplier applied to merc's damage each level (base * mult^level)."
            ).defineInRange("mercLevelDamageMult", 1.05, 1.0, 100.0);

            // With the default, 1.03^10 is about 1.34; like the other stat multipliers it cannot
            // go below 1.0, so levels never reduce a stat.
            mercLevelSpeedMult = spaced(
                    b,
                    "Multiplier applied to speed attribute each level (base * mult^level)."
            ).defineInRange("mercLevelSpeedMult", 1.03, 1.0, 100.0);

            // Closes general so the Spawning constructor starts its push from the root.
            b.pop();
        }
    }

    // ------------------------------------------------------------
    // SPAWNING
    // ------------------------------------------------------------
    public static final class Spawning {
        /**
         * Sub-tables spawning.raid and spawning.natural_spawning.
         */
        public final Raid raid;
        public final NaturalSpawning naturalMercs;

        // Mercenary spawn equipment randomization
        public final ModConfigSpec.DoubleValue mercSpawnArmorChance; // 0.0..1.0 (overall armor chance)
        public final ModConfigSpec.DoubleValue mercSpawnArmorEnchantmentChance; // 0.0..1.0 (overall enchantment chance for spawned armor)

        Spawning(ModConfigSpec.Builder b) {
            // Every key until the pop sits under spawning unless a nested constructor pushes
            // deeper.
            b.push("spawning");

            // Both sub-sections are defined and popped before the two plain keys, so those keys
            // still belong to spawning itself.
            this.raid = new Raid(b);
            this.naturalMercs = new NaturalSpawning(b);

            // Defined without spaced, so these two keys get no comment in the saved file; both are
            // probabilities, e.g. 0.18 is an 18% chance.
            this.mercSpawnArmorChance = b.defineInRange("mercSpawnArmorChance", 0.18, 0.0, 1.0);
            this.mercSpawnArmorEnchantmentChance = b.defineInRange("mercSpawnArmorEnchantmentChance", 0.12, 0.0, 1.0);

            b.pop();
        }
    }

    // ------------------------------------------------------------
    // SPAWNING.RAID
    // ------------------------------------------------------------
    public static final class Raid {
        /**
         * Nested weight table, filled first so it appears before the raid's own keys.
         */
        public final HostileSpawnWeights hostileSpawnWeights;
        public final ModConfigSpec.IntValue hostileBaseCount;
        public final ModConfigSpec.DoubleValue hostileReduceMax;
        public final ModConfigSpec.IntValue friendlyMin;
        public final ModConfigSpec.IntValue friendlyMax;
        public final ModConfigSpec.DoubleValue hostileExtraPerDefender;

        public final ModConfigSpec.DoubleValue dailyChance;
        public final ModConfigSpec.LongValue dayTicks;
        public final ModConfigSpec.IntValue cooldownDays;
        public final ModConfigSpec.LongValue triggerTime;
        public final ModConfigSpec.IntValue minY;

        public final ModConfigSpec.DoubleValue hostileWeight;
        public final ModConfigSpec.DoubleValue friendlyWeight;

        Raid(ModConfigSpec.Builder b) {
            // Called inside spawning's push, so keys here resolve as spawning.raid.<key>.
            b.push("raid");

            this.hostileSpawnWeights = new HostileSpawnWeights(b);

            // Starting raider count of 6, range 0..512, before defender scaling and the random
            // reduction.
            this.hostileBaseCount = spaced(
                    b,
                    "Base number of raiders for a hostile raid before scaling/adjustments."
            ).defineInRange("hostileBaseCount", 6, 0, 512);

            // Example with defaults: base 6 plus 4 defenders at 1.0 extra each gives 10, and a
            // reduction of at most 30% can bring that down to 7.
            this.hostileReduceMax = spaced(
                    b,
                    "Maximum random reduction applied to the final hostile raider count (0.30 = up to 30% reduction)."
            ).defineInRange("hostileReduceMax", 0.30, 0.0, 1.0);

            // Friendly raid size runs between the two bounds; each is ranged 0..512 independently,
            // so the spec does not order them.
            this.friendlyMin = spaced(
                    b,
                    "Minimum number of mercenaries spawned during a friendly raid."
            ).defineInRange("friendlyMin", 2, 0, 512);

            this.friendlyMax = spaced(
                    b,
                    "Maximum number of mercenaries spawned during a friendly raid."
            ).defineInRange("friendlyMax", 7, 0, 512);

            // Extra hostile raiders per defender (float multiplier)
            // 1.0 == +1 per defender
            // 0.5 == +1 per 2 defenders (on average)
            // 2.0 == +2 per defender
            this.hostileExtraPerDefender = spaced(
                    b,
                    "Extra hostile raiders per defender near the origin.",
                    "This is a multiplier: 1.0 = +1 per defender, 0.5 = +1 per 2 defenders (on average), 2.0 = +2 per defender."
            ).defineInRange("hostileExtraPerDefender", 1.0, 0.0, 100.0);

            // Default 0.30, about three eligible attempts in ten; 0 disables raids, as the file
            // comment says.
            this.dailyChance = spaced(
                    b,
                    "Chance for a daily raid attempt to trigger for an eligible player. Set to 0 to disable raids"
            ).defineInRange("dailyChance", 0.30, 0.0, 1.0);

            // Lower bound of 1000 ticks keeps a day from being configured absurdly short; 24000 is
            // the vanilla day length.
            this.dayTicks = spaced(
                    b,
                    "Length of a full day in ticks for raid scheduling (useful if your server uses a custom day length)."
            ).defineInRange("dayTicks", 24000L, 1000L, 1_000_000L);

            // 0 allows raids on consecutive days; the upper bound 3650 allows roughly ten in-game
            // years of gap.
            this.cooldownDays = spaced(
                    b,
                    "Minimum number of full in-game days between raids for the same player."
            ).defineInRange("cooldownDays", 5, 0, 3650);

            // At 20 ticks per second, 200 ticks is the 10 seconds the file comment mentions.
            this.triggerTime = spaced(
                    b,
                    "Exact time-of-day tick when raid checks are performed. 200 Means the raid may happen in 10 seconds after you skip the night in bed"
            ).defineInRange("triggerTime", 200L, 0L, 1_000_000L);

            // The Y test is strict: with the default 50, a player at exactly Y 50 is eligible only
            // if the sky is visible.
            this.minY = spaced(
                    b,
                    "Minimum Y level to allow raid triggering even if the player is under blocks.",
                    "Player is eligible if (Y > minY) OR the sky is visible."
            ).defineInRange("minY", 50, -64, 320);

            // Weighted selection: hostile vs friendly
            this.hostileWeight = spaced(
                    b,
                    "Weight for choosing a hostile raid vs friendly raid.",
                    "Relative to friendlyWeight. Example: 1.0/1.0 = 50/50, 2.0/1.0 = 66/33."
            ).defineInRange("hostileWeight", 1.0, 0.0, 1_000_000.0);

            // With defaults 1.0 and 2.0, hostile raids get 1/3 of the share and friendly raids
            // 2/3.
            this.friendlyWeight = spaced(
                    b,
                    "Weight for choosing a friendly raid vs hostile raid.",
                    "Relative to hostileWeight."
            ).defineInRange("friendlyWeight", 2.0, 0.0, 1_000_000.0);

            // Closes raid so NaturalSpawning, built next by Spawning, lands beside it under
            // spawning.
            b.pop();
        }
    }

    /**
     * Per-class weights for hostile raids; the defaults sum to 63, so with a pick proportional to
     * weight a Scout has 10/63, about 15.9%, and Engineer or Spy 4/63, about 6.3% each. A weight
     * of 0 is allowed by the range.
     */
    public static final class HostileSpawnWeights {
        public final ModConfigSpec.IntValue scout;
        public final ModConfigSpec.IntValue soldier;
        public final ModConfigSpec.IntValue pyro;
        public final ModConfigSpec.IntValue demoman;
        public final ModConfigSpec.IntValue heavy;
        public final ModConfigSpec.IntValue engineer;
        public final ModConfigSpec.IntValue sniper;
        public final ModConfigSpec.IntValue medic;
        public final ModConfigSpec.IntValue spy;

        HostileSpawnWeights(ModConfigSpec.Builder b) {
            // Built inside Raid's push, so these keys resolve as
            // spawning.raid.hostile_spawn_weights.<class>.
            b.push("hostile_spawn_weights");

            this.scout = spaced(b, "Spawn weight for Scout during hostile raids. Higher = more common.").defineInRange("scout", 10, 0, 100_000);
            this.soldier = spaced(b, "Spawn weight for Soldier during hostile raids. Higher = more common.").defineInRange("soldier", 9, 0, 100_000);
            this.pyro = spaced(b, "Spawn weight for Pyro during hostile raids. Higher = more common.").defineInRange("pyro", 7, 0, 100_000);
            this.demoman = spaced(b, "Spawn weight for Demoman during hostile raids. Higher = more common.").defineInRange("demoman", 9, 0, 100_000);
            this.heavy = spaced(b, "Spawn weight for Heavy during hostile raids. Higher = more common.").defineInRange("heavy", 9, 0, 100_000);
            this.engineer = spaced(b, "Spawn weight for Engineer during hostile raids. Higher = more common.").defineInRange("engineer", 4, 0, 100_000);
            this.sniper = spaced(b, "Spawn weight for Sniper during hostile raids. Higher = more common.").defineInRange("sniper", 6, 0, 100_000);
            this.medic = spaced(b, "Spawn weight for Medic during hostile raids. Higher = more common.").defineInRange("medic", 5, 0, 100_000);
            this.spy = spaced(b, "Spawn weight for Spy during hostile raids. Higher = more common.").defineInRange("spy", 4, 0, 100_000);

            b.pop();
        }
    }

    // ------------------------------------------------------------
    // SPAWNING.NATURAL_SPAWNING
    // ------------------------------------------------------------
    public static final class NaturalSpawning {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue chancePerCheck;
        public final ModConfigSpec.ConfigValue<List<? extends String>> biomes;
        public final ModConfigSpec.IntValue teamSizeMin;
        public final ModConfigSpec.IntValue teamSizeMax;

        NaturalSpawning(ModConfigSpec.Builder b) {
            // Keys here resolve as spawning.natural_spawning.<key>.
            b.push("natural_spawning");

            enabled = spaced(
                    b,
                    "If true, natural RED vs BLU mercenary skirmishes may spawn in allowed biomes."
            ).define("enabled", true);

            // With one check every 10 seconds at 0.03, a success comes on average once per about
            // 333 seconds, roughly five and a half minutes per player.
            chancePerCheck = spaced(
                    b,
                    "Chance for a spawn attempt on each periodic player check (once every 10 seconds)."
            ).defineInRange("chancePerCheck", 0.03, 0.0, 1.0);

            // Biome ids use the same trimmed, non-blank, parseable predicate as the entity lists.
            biomes = spaced(
                    b,
                    "Biomes where natural mercenary skirmishes may start.",
                    "Format: 'modid:biome_id'."
            ).defineListAllowEmpty(
                    "biomes",
                    List.of("minecraft:badlands", "minecraft:eroded_badlands", "minecraft:wooded_badlands"),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );

            // Default team size runs 9 to 12 per side, range 1..128.
            teamSizeMin = spaced(
                    b,
                    "Minimum size of each naturally spawned mercenary team."
            ).defineInRange("teamSizeMin", 9, 1, 128);

            // As with the hiring cost, the builder does not compare this with teamSizeMin.
            teamSizeMax = spaced(
                    b,
                    "Maximum size of each naturally spawned mercenary team. Must be >= teamSizeMin."
            ).defineInRange("teamSizeMax", 12, 1, 128);

            b.pop();
        }
    }

    // ------------------------------------------------------------
    // MOBS
    // ------------------------------------------------------------
    public static final class Mobs {
        public final Scout scout;
        public final Soldier soldier;
        public final Pyro pyro;
        public final Demoman demoman;
        public final Heavy heavy;
        public final Engineer engineer;
        public final Sniper sniper;
        public final Medic medic;
        public final Spy spy;
        public final TeamBanner teamBanner;
        public final Buildings buildings;
        public final SaxtonHale saxtonHale;

        Mobs(ModConfigSpec.Builder b) {
            // Each mob constructor below pushes its own table under mobs, so repeated key names
            // such as maxHealth and damageMultiplier do not clash.
            b.push("mobs");

            // Construction order is table order: the nine classes, then team_banner, buildings and
            // saxtonHale.
            this.scout = new Scout(b);
            this.soldier = new Soldier(b);
            this.pyro = new Pyro(b);
            this.demoman = new Demoman(b);
            this.heavy = new Heavy(b);
            this.engineer = new Engineer(b);
            this.sniper = new Sniper(b);
            this.medic = new Medic(b);
            this.spy = new Spy(b);
            this.teamBanner = new TeamBanner(b);
            this.buildings = new Buildings(b);
            this.saxtonHale = new SaxtonHale(b);

            b.pop();
        }
    }

    // MOBS.SCOUT
    public static final class Scout {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;

        Scout(ModConfigSpec.Builder b) {
            // Health range 1..2048 and damage multiplier range 0..100 are the same for every class
            // table that follows; only the defaults differ.
            b.push("scout");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Scout mercenaries."
            ).defineInRange("maxHealth", 12.5, 1.0, 2048.0);
            // At 0 the multiplier zeroes Scout damage if applied as a plain factor; the default
            // 1.0 leaves it unchanged.
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Scout mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            b.pop();
        }
    }

    // MOBS.SOLDIER
    public static final class Soldier {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;

        Soldier(ModConfigSpec.Builder b) {
            b.push("soldier");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Soldier mercenaries."
            ).defineInRange("maxHealth", 20.0, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Soldier mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            b.pop();
        }
    }

    // MOBS.PYRO
    public static final class Pyro {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.ConfigValue<List<? extends String>> unreflectableProjectiles;

        Pyro(ModConfigSpec.Builder b) {
            b.push("pyro");
            // Default 17.5, the same as Demoman, between Scout's 12.5 and Soldier's 20.
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Pyro mercenaries."
            ).defineInRange("maxHealth", 17.5, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Pyro mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Empty by default, so no projectile type is excluded from airblast until listed.
            this.unreflectableProjectiles = spaced(
                    b,
                    "List of projectile entity types that Pyro cannot reflect with airblast.",
                    "Format: 'modid:entity_id'."
            ).defineListAllowEmpty(
                    "unreflectableProjectiles",
                    List.of(),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );
            b.pop();
        }
    }

    // MOBS.DEMOMAN
    public static final class Demoman {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.DoubleValue knightShieldChance;

        Demoman(ModConfigSpec.Builder b) {
            b.push("demoman");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Demoman mercenaries."
            ).defineInRange("maxHealth", 17.5, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Demoman mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Default 0.25 is a one-in-four chance per spawned Demoman.
            this.knightShieldChance = spaced(
                    b,
                    "Chance for Demoman to spawn as Demoknight."
            ).defineInRange("knightShieldChance", 0.25, 0.0, 1.0);
            b.pop();
        }
    }

    // MOBS.HEAVY
    public static final class Heavy {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;

        Heavy(ModConfigSpec.Builder b) {
            b.push("heavy");
            // Heavy has the highest class default at 30 health.
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Heavy mercenaries."
            ).defineInRange("maxHealth", 30.0, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Heavy mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            b.pop();
        }
    }

    // MOBS.ENGINEER
    public static final class Engineer {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;

        Engineer(ModConfigSpec.Builder b) {
            b.push("engineer");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Engineer mercenaries."
            ).defineInRange("maxHealth", 12.5, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Engineer mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            b.pop();
        }
    }

    // MOBS.SNIPER
    public static final class Sniper {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.ConfigValue<List<? extends String>> headshotBlacklist;

        Sniper(ModConfigSpec.Builder b) {
            b.push("sniper");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Sniper mercenaries."
            ).defineInRange("maxHealth", 12.5, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Sniper mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Default entries are both teams' sentries and dispensers.
            this.headshotBlacklist = spaced(
                    b,
                    "Entity types that the Sniper can NEVER headshot.",
                    "Format: 'modid:entity_id'."
            ).defineListAllowEmpty(
                    "headshotBlacklist",
                    List.of(
                            "tf2_mobs:red_sentry",
                            "tf2_mobs:blu_sentry",
                            "tf2_mobs:red_dispenser",
                            "tf2_mobs:blu_dispenser"
                    ),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );
            b.pop();
        }
    }

    // MOBS.MEDIC
    public static final class Medic {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.ConfigValue<List<? extends String>> cleanseAndImmuneEffects;
        public final ModConfigSpec.DoubleValue healPerTick;

        Medic(ModConfigSpec.Builder b) {
            b.push("medic");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Medic mercenaries."
            ).defineInRange("maxHealth", 15.0, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Medic mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Effect ids rather than entity ids, checked by the same predicate; entries naming
            // effects from absent mods still pass, since the predicate only parses the id.
            this.cleanseAndImmuneEffects = spaced(
                    b,
                    "Effects Medic is immune to and will also remove from healed patients.",
                    "Format: 'modid:effect_id'. Example: 'minecraft:poison'."
            ).defineListAllowEmpty(
                    "cleanseAndImmuneEffects",
                    List.of("minecraft:poison", "sculkhorde:sculk_infected", "spore:mycelium_ef", "sculkhorde:diseased_cysts", "the_flesh_that_hates:one_of_us"),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );
            // At 20 ticks per second the default 0.25 per tick is 5 health per second; the range
            // caps it at 1 per tick, 20 per second.
            this.healPerTick = spaced(
                    b,
                    "Healing applied per tick by Medic (HP per tick). Range: 0..1."
            ).defineInRange("healPerTick", 0.25, 0.0, 1.0);
            b.pop();
        }
    }

    // MOBS.SPY
    public static final class Spy {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.ConfigValue<List<? extends String>> buildingLikeEntities;

        Spy(ModConfigSpec.Builder b) {
            b.push("spy");
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Spy mercenaries."
            ).defineInRange("maxHealth", 12.5, 1.0, 2048.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Spy mercenaries."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Default list includes the vanilla iron golem plus several ids from other mods.
            this.buildingLikeEntities = spaced(
                    b,
                    "List of entity types treated as 'buildings' by Spy (in addition to sentry/dispenser) and will be sapped by him",
                    "Format: 'modid:entity_id'. Example: 'minecraft:iron_golem'."
            ).defineListAllowEmpty(
                    "buildingLikeEntities",
                    List.of("minecraft:iron_golem", "torchesbecomesunlight:turret", "cataclysm:the_prowler", "cataclysm:the_watcher"),
                    () -> "",
                    o -> o instanceof String s && !s.isBlank() && ResourceLocation.tryParse(s.trim()) != null
            );
            b.pop();
        }
    }

    // MOBS.TEAM_BANNER
    public static final class TeamBanner {
        public final ModConfigSpec.BooleanValue showBossBar;
        public final ModConfigSpec.DoubleValue respawnHealthCost;
        public final ModConfigSpec.IntValue maxBannersPerTeam;
        public final ModConfigSpec.IntValue respawnDelayTicks;
        public final ModConfigSpec.ConfigValue<List<? extends String>> nonRespawnableEntityTypes;
        public final ModConfigSpec.BooleanValue mercsAttackBanner;
        public final ModConfigSpec.BooleanValue otherMobsAttackBanner;

        TeamBanner(ModConfigSpec.Builder b) {
            // Keys here resolve as mobs.team_banner.<key>.
            b.push("team_banner");

            this.showBossBar = spaced(
                    b,
                    "Whether team banners should display their health as a boss bar."
            ).define("showBossBar", true);
            // Default 2.0 per respawn; 0 turns the cost off, as the file comment says.
            this.respawnHealthCost = spaced(
                    b,
                    "How much health a team banner loses when respawning a mercenary. Set to 0 to disable health loss."
            ).defineInRange("respawnHealthCost", 2.0, 0.0, 1_000_000.0);
            // Lower bound 1 guarantees each team can have at least one banner.
            this.maxBannersPerTeam = spaced(
                    b,
                    "How many team banners of the same team may exist in one world at the same time."
            ).defineInRange("maxBannersPerTeam", 2, 1, 1024);
            // Default 500 ticks is 25 seconds at 20 ticks per second; 0 respawns with no wait.
            this.respawnDelayTicks = spaced(
                    b,
                    "How many ticks a tracked entity waits before being respawned by a team banner."
            ).defineInRange("respawnDelayTicks", 500, 0, 1_000_000);
            // Unlike the other lists, this predicate neither trims nor rejects blank strings, so
            // an entry passes only if the raw text parses as a resource location; the new-element
            // supplier gives a valid id.
            this.nonRespawnableEntityTypes = spaced(
                    b,
                    "Entity type ids that team banners are not allowed to respawn."
            ).defineListAllowEmpty(
                    "nonRespawnableEntityTypes",
                    List.of("minecraft:vex"),
                    () -> "minecraft:vex",
                    o -> o instanceof String s && ResourceLocation.tryParse(s) != null
            );
            // Two independent switches: one covers mercenaries, the other covers other hostile
            // mobs.
            this.mercsAttackBanner = spaced(
                    b,
                    "Whether mercenaries are allowed to attack team banners."
            ).define("mercsAttackBanner", true);
            this.otherMobsAttackBanner = spaced(
                    b,
                    "Whether other hostile mobs are allowed to attack team banners."
            ).define("otherMobsAttackBanner", true);

            b.pop();
        }
    }

    // MOBS.SAXTON_HALE
    public static final class SaxtonHale {
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.BooleanValue enableDamageCap;
        public final ModConfigSpec.BooleanValue enableBonusDamageVsIronGolems;
        public final ModConfigSpec.BooleanValue healOnPlayerKill;

        SaxtonHale(ModConfigSpec.Builder b) {
            // Key segment is camelCase here, so the table is mobs.saxtonHale while the others use
            // snake_case.
            b.push("saxtonHale");
            // Upper bound 65536 is well above the 2048 allowed for the class mercenaries; default
            // 330.
            this.maxHealth = spaced(
                    b,
                    "Maximum health for Saxton Hale."
            ).defineInRange("maxHealth", 330.0, 1.0, 65536.0);
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Saxton Hale."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            // Three independent switches, all enabled by default.
            this.enableDamageCap = spaced(
                    b,
                    "Whether Saxton Hale uses incoming damage cap."
            ).define("enableDamageCap", true);
            this.enableBonusDamageVsIronGolems = spaced(
                    b,
                    "Whether Saxton Hale deals bonus damage to Iron Golems."
            ).define("enableBonusDamageVsIronGolems", true);
            this.healOnPlayerKill = spaced(
                    b,
                    "Whether Saxton Hale regenerates after killing a player."
            ).define("healOnPlayerKill", true);
            b.pop();
        }
    }

    // ------------------------------------------------------------
    // MOBS.BUILDINGS
    // ------------------------------------------------------------
    public static final class Buildings {
        public final Sentry sentry;
        public final Dispenser dispenser;
        public final Teleporter teleporter;

        Buildings(ModConfigSpec.Builder b) {
            // Tables resolve as mobs.buildings.sentry, mobs.buildings.dispenser and
            // mobs.buildings.teleporter.
            b.push("buildings");
            this.sentry = new Sentry(b);
            this.dispenser = new Dispenser(b);
            this.teleporter = new Teleporter(b);
            b.pop();
        }
    }

    /**
     * Sentry health is set per building level, defaults 15, 18 and 22; each level has its own
     * 1..2048 range, so nothing forces higher levels to have more health.
     */
    public static final class Sentry {
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.DoubleValue maxHealthLvl1;
        public final ModConfigSpec.DoubleValue maxHealthLvl2;
        public final ModConfigSpec.DoubleValue maxHealthLvl3;

        Sentry(ModConfigSpec.Builder b) {
            b.push("sentry");
            // Range 0..100; as a plain factor the default 1.0 leaves sentry damage unchanged.
            this.damageMultiplier = spaced(
                    b,
                    "Damage multiplier applied to all damage dealt by Sentry."
            ).defineInRange("damageMultiplier", 1.0, 0.0, 100.0);

            this.maxHealthLvl1 = spaced(
                    b,
                    "Maximum health for Sentry level 1."
            ).defineInRange("maxHealthLvl1", 15.0, 1.0, 2048.0);

            this.maxHealthLvl2 = spaced(
                    b,
                    "Maximum health for Sentry level 2."
            ).defineInRange("maxHealthLvl2", 18.0, 1.0, 2048.0);

            this.maxHealthLvl3 = spaced(
                    b,
                    "Maximum health for Sentry level 3."
            ).defineInRange("maxHealthLvl3", 22.0, 1.0, 2048.0);

            b.pop();
        }
    }

    /**
     * Same three-level health layout as Sentry, with a healing multiplier in place of a damage
     * multiplier.
     */
    public static final class Dispenser {
        public final ModConfigSpec.DoubleValue healStrengthMultiplier;
        public final ModConfigSpec.DoubleValue maxHealthLvl1;
        public final ModConfigSpec.DoubleValue maxHealthLvl2;
        public final ModConfigSpec.DoubleValue maxHealthLvl3;

        Dispenser(ModConfigSpec.Builder b) {
            b.push("dispenser");

            // One multiplier for all three levels; 0 would zero healing if applied as a plain
            // factor.
            this.healStrengthMultiplier = spaced(
                    b,
                    "Multiplier applied to Dispenser healing rate for all levels."
            ).defineInRange("healStrengthMultiplier", 1.0, 0.0, 100.0);

            this.maxHealthLvl1 = spaced(
                    b,
                    "Maximum health for Dispenser level 1."
            ).defineInRange("maxHealthLvl1", 15.0, 1.0, 2048.0);

            this.maxHealthLvl2 = spaced(
                    b,
                    "Maximum health for Dispenser level 2."
            ).defineInRange("maxHealthLvl2", 18.0, 1.0, 2048.0);

            this.maxHealthLvl3 = spaced(
                    b,
                    "Maximum health for Dispenser level 3."
            ).defineInRange("maxHealthLvl3", 22.0, 1.0, 2048.0);

            b.pop();
        }
    }

    /**
     * Only per-level health is configurable for teleporters; there is no damage or healing
     * multiplier.
     */
    public static final class Teleporter {
        public final ModConfigSpec.DoubleValue maxHealthLvl1;
        public final ModConfigSpec.DoubleValue maxHealthLvl2;
        public final ModConfigSpec.DoubleValue maxHealthLvl3;

        Teleporter(ModConfigSpec.Builder b) {
            b.push("teleporter");
            this.maxHealthLvl1 = spaced(
                    b,
                    "Maximum health for Teleporter level 1."
            ).defineInRange("maxHealthLvl1", 15.0, 1.0, 2048.0);

            this.maxHealthLvl2 = spaced(
                    b,
                    "Maximum health for Teleporter level 2."
            ).defineInRange("maxHealthLvl2", 18.0, 1.0, 2048.0);

            this.maxHealthLvl3 = spaced(
                    b,
                    "Maximum health for Teleporter level 3."
            ).defineInRange("maxHealthLvl3", 22.0, 1.0, 2048.0);
            b.pop();
        }
    }

    /**
     * Private constructor keeps the holder from being instantiated; everything is reached through
     * SPEC and COMMON.
     */
    private ModCommonConfig() {}
}
