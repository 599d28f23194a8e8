/*
 * Checks how mercs come into the world: spawn eggs with configured health, team, armor and a
 * rolled loadout; team spawn items that make a nine-class squad; natural battles between two
 * squads; and the death of a hired merc. Each test works on its own host field and changes the
 * shared common config freely, because restoreConfig puts it back to defaults after every test.
 * useOnGround right-clicks the ground top at y 63 and collects the living entities near it.
 */
package com.pelmerio.tf2_mobs.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MercSpawningTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh host.
     */
    private final TestHost host = new TestHost();

    @AfterEach
    void restoreConfig() {
        // The config is shared across tests, so without this reset one test's settings would leak
        // into the next.
        ModCommonConfig.SPEC.resetToDefaults();
    }

    /** Right-clicks the top face of the ground block at x, z with one of the item; returns the living entities that appeared above it. */
    private List<LivingEntity> useOnGround(Item item, int x, int z) {
        ItemStack stack = new ItemStack(item);
        host.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // y 63 is the ground block; mobs spawned on its top face stand at y 64.
        BlockPos ground = new BlockPos(x, 63, z);
        item.useOn(new UseOnContext(host.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        assertTrue(stack.isEmpty(), "the item is used up");
        // The box reaches 2.5 blocks sideways and 3 up and down around the ground block; the
        // player is left out.
        return host.level.getEntitiesOfClass(LivingEntity.class, new AABB(ground).inflate(2.5, 3, 2.5), e -> !(e == host.player));
    }

    @Test
    void spawnEggsSpawnTheirClassAndTeamWithConfigHealthAndARolledLoadout() {
        // The config path for each mob class is "mobs.<name>.maxHealth"; every class, Saxton
        // included, gets 333.
        for (String mob : List.of("scout", "soldier", "pyro", "demoman", "heavy", "engineer", "medic", "sniper", "spy", "saxtonHale"))
            setConfig("mobs." + mob + ".maxHealth", 333.0);
        // Chance 0 turns the knight shield off; armor chance 1 makes every merc spawn with a
        // chestplate, as checked below.
        ModCommonConfig.COMMON.mobs.demoman.knightShieldChance.set(0.0);
        ModCommonConfig.COMMON.spawning.mercSpawnArmorChance.set(1.0);
        int x = 0;
        for (var holder : ModItems.ITEMS.getEntries()) {
            // Skips items that are not spawn eggs, and eggs whose id ends in "banner".
            if (!(holder.get() instanceof DeferredSpawnEggItem egg) || holder.getId().getPath().endsWith("banner")) continue;
            // x grows by 8 per egg so each egg's search box holds only its own mob.
            List<LivingEntity> spawned = useOnGround(egg, x += 8, 0);
            assertEquals(1, spawned.size(), holder.getId().toString());
            LivingEntity mob = spawned.get(0);
            // The egg id with "_spawn" removed must equal the spawned entity type's id.
            String id = holder.getId().getPath().replace("_spawn", "");
            assertEquals(id, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
            if (!(mob instanceof SaxtonHaleEntity)) {
                // Ids starting with "red" must be RED; every other merc egg must give BLU.
                assertEquals(id.startsWith("red") ? Tf2Team.RED : Tf2Team.BLU, Tf2Teams.getTeam(mob), id);
                assertTrue(mob.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ArmorItem, id);
            }
            assertEquals(333.0, mob.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), id);
            // The mob spawns at full health of the configured 333 max.
            assertEquals(mob.getMaxHealth(), mob.getHealth(), id);
        }
        // x ends at 19 * 8 = 152, so exactly 19 eggs were used.
        assertEquals(19, x / 8);
        Set<AbstractSoldierEntity.SoldierPrimaryWeapon> launchers = new HashSet<>();
        // Ten RED soldiers spread 8 blocks apart; more than one distinct primary weapon shows the
        // launcher is rolled per spawn.
        for (int i = 0; i < 10; i++)
            launchers.add(((AbstractSoldierEntity) useOnGround(ModItems.RED_SOLDIER_SPAWN_EGG.get(), i * 8, 40).get(0)).getPrimaryWeapon());
        assertTrue(launchers.size() > 1, "launchers rolled: " + launchers);
    }

    @Test
    void teamSpawnItemSpawnsTheNineClassSquadOfItsTeamAndRandomClassesWhenSneaking() {
        Set<String> red = new HashSet<>();
        for (LivingEntity e : useOnGround(ModItems.RED_TEAM_SPAWN.get(), 0, 20)) {
            assertEquals(Tf2Team.RED, Tf2Teams.getTeam(e));
            red.add(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
        }
        // Exactly the nine RED classes, each appearing as a RED merc.
        assertEquals(Set.of("red_scout", "red_soldier", "red_pyro", "red_demoman", "red_heavy", "red_engineer", "red_medic", "red_sniper", "red_spy"), red);
        // Sneaking switches to random classes, so only the count of nine, the team and the blu_
        // prefix are checked.
        host.player.setShiftKeyDown(true);
        List<LivingEntity> blu = useOnGround(ModItems.BLU_TEAM_SPAWN.get(), 20, 20);
        assertEquals(9, blu.size());
        for (LivingEntity e : blu) {
            assertEquals(Tf2Team.BLU, Tf2Teams.getTeam(e));
            assertTrue(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().startsWith("blu_"));
        }
    }

    @Test
    void naturalBattleSpawnsTwoOpposingSquadsNearThePlayerThatFight() {
        // Chance 1 makes every check spawn, and the biome list limits spawns to plains.
        ModCommonConfig.COMMON.spawning.naturalMercs.chancePerCheck.set(1.0);
        ModCommonConfig.COMMON.spawning.naturalMercs.biomes.set(List.of("minecraft:plains"));
        // The spawn cooldown is kept per player across servers, so a player no other test has used.
        ServerPlayer fresh = Bootstrap.joinPlayer(host.server, "Newcomer");
        // 200 ticks give the natural spawn checks time to run for the new player.
        host.ticks(200);
        List<MercEntity> mercs = host.level.getEntitiesOfClass(MercEntity.class, fresh.getBoundingBox().inflate(110));
        assertTrue(mercs.stream().filter(m -> Tf2Teams.getTeam(m) == Tf2Team.RED).count() >= 9, "RED squad");
        assertTrue(mercs.stream().filter(m -> Tf2Teams.getTeam(m) == Tf2Team.BLU).count() >= 9, "BLU squad");
        // Waits up to 600 ticks for any merc to target a merc of the other team.
        for (int t = 0; t < 600 && mercs.stream().noneMatch(MercSpawningTest::targetsAnEnemyMerc); t++) host.ticks(1);
        assertTrue(mercs.stream().anyMatch(MercSpawningTest::targetsAnEnemyMerc));
    }

    private static boolean targetsAnEnemyMerc(MercEntity m) {
        return m.getTarget() instanceof MercEntity enemy && Tf2Teams.getTeam(enemy) != Tf2Teams.getTeam(m);
    }

    @Test
    void killedHiredMercDropsItsArmourAndRefundAndTellsItsOwnerAndTheKillerGetsTheXp() {
        // The scout is spawned as if by an egg at block (4, 64, 4) and is then owned by the test
        // player.
        MercEntity merc = ModEntities.RED_SCOUT.get().spawn(host.level, new BlockPos(4, 64, 4), MobSpawnType.SPAWN_EGG);
        merc.setOwnerUUID(host.player.getUUID());
        merc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        host.ticks(1);
        // The kill comes from a second player, so owner and killer differ.
        ServerPlayer killer = Bootstrap.joinPlayer(host.server, "Killer");
        // 40 damage in one player attack must kill the scout.
        merc.hurt(host.level.damageSources().playerAttack(killer), 40.0F);
        assertTrue(merc.isDeadOrDying());
        Set<Item> drops = new HashSet<>();
        host.level.getEntitiesOfClass(ItemEntity.class, merc.getBoundingBox().inflate(2)).forEach(e -> drops.add(e.getItem().getItem()));
        // Drops within 2 blocks must include both the worn chestplate and an emerald block refund.
        assertTrue(drops.containsAll(Set.of(Items.IRON_CHESTPLATE, Items.EMERALD_BLOCK)), drops.toString());
        Component message = host.player.getSystemMessages().get(host.player.getSystemMessages().size() - 1);
        // The owner's newest system message is the player-kill death message naming the merc and
        // its killer.
        assertEquals(Component.translatable("death.attack.player", merc.getDisplayName(), killer.getDisplayName()), message);
        // Experience orbs near the body must add up to exactly 5.
        assertEquals(5, host.level.getEntitiesOfClass(ExperienceOrb.class, merc.getBoundingBox().inflate(2)).stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    @SuppressWarnings("unchecked")
    static void setConfig(String path, double value) {
        ((ModConfigSpec.ConfigValue<Double>) ModCommonConfig.SPEC.getValues().get(path)).set(value);
    }
}
