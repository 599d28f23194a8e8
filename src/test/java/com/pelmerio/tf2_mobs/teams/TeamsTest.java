/*
 * Checks the mod's team rules in a TestHost world: the wand assigning teams, a player's team kept
 * across death and relog and synced to the client, tamed mobs taking their owner's team, a
 * teamless player joining BLU after killing a RED merc, and allies being unable to hurt each
 * other. JUnit creates a new test instance for each method, so each test gets its own TestHost,
 * and the static config is reset after each test.
 */
package com.pelmerio.tf2_mobs.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2TeamSyncPacket;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TeamsTest {
    private final TestHost host = new TestHost();

    @AfterEach
    void restoreConfig() {
        // One test switches assignPlayerToOppositeTeamOnMercKill off, and without this reset the
        // change would carry into later tests.
        ModCommonConfig.SPEC.resetToDefaults();
    }

    /**
     * Spawns at y 64 and z 0, and callers use an x of 3, 6 or 9 to keep their mobs a few blocks
     * apart.
     */
    private <T extends net.minecraft.world.entity.Entity> T spawn(EntityType<T> type, int x) {
        return type.spawn(host.level, new BlockPos(x, 64, 0), MobSpawnType.COMMAND);
    }

    @Test
    void teamWandCyclesAndAHitZombieJoinsThatTeamAndTargetsTheOtherTeam() {
        ItemStack wand = new ItemStack(ModItems.TF2_TEAM_WAND.get());
        host.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // One use of a fresh wand switches its mode to BLU, which is then read back from the
        // newest action-bar message.
        wand.getItem().use(host.level, host.player, InteractionHand.MAIN_HAND);
        List<Component> bar = host.player.getActionBarMessages();
        assertEquals(Component.translatable("item.tf2_mobs.tf2_team_wand.mode_set", Component.translatable("tf2_mobs.team.blu")), bar.get(bar.size() - 1));
        Mob zombie = spawn(EntityType.ZOMBIE, 3);
        MercEntity red = spawn(ModEntities.RED_SCOUT.get(), 9);
        // A hit with the wand puts the zombie on the wand's current team, BLU, and leaves its
        // health full.
        host.player.attack(zombie);
        assertEquals(Tf2Team.BLU, Tf2Teams.getTeam(zombie));
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "the wand's hit does no damage");
        // Gives the zombie up to 200 ticks to pick the RED scout as its target and stops as soon
        // as it does; if it never does, assertSame fails.
        for (int t = 0; t < 200 && zombie.getTarget() != red; t++) host.ticks(1);
        assertSame(red, zombie.getTarget());
    }

    @Test
    void teamIsKeptAcrossDeathAndRelogAndSyncedToTheClient() {
        Tf2Teams.setTeam(host.player, Tf2Team.RED);
        // The sync packet must carry the player's entity id and the team's id so that the client
        // learns the new team.
        assertTrue(host.player.connection.sentPackets().contains(
                new ClientboundCustomPayloadPacket(new Tf2TeamSyncPacket(host.player.getId(), Tf2Team.RED.id))));
        // The 1000-point genericKill hit kills the player, so respawn builds a new ServerPlayer
        // whose team must still be RED.
        host.player.hurt(host.level.damageSources().genericKill(), 1000.0F);
        ServerPlayer respawned = host.server.getPlayerList().respawn(host.player, false);
        assertEquals(Tf2Team.RED, Tf2Teams.getTeam(respawned));
        // Saving to NBT and loading into a brand-new ServerPlayer acts as a relog, so the team has
        // to survive serialization and not only the respawn copy.
        CompoundTag saved = respawned.saveWithoutId(new CompoundTag());
        host.server.getPlayerList().remove(respawned);
        ServerPlayer back = new ServerPlayer(host.server, host.level, respawned.getGameProfile(), respawned.clientInformation());
        back.load(saved);
        host.server.getPlayerList().placeNewPlayer(back);
        assertEquals(Tf2Team.RED, Tf2Teams.getTeam(back));
    }

    /** A tamed pet: a mob that keeps its owner's id, like a wolf. */
    static class Pet extends PathfinderMob implements OwnableEntity {
        static final EntityType<Pet> TYPE = new EntityType<>(Pet::new, MobCategory.CREATURE, true, false, true, EntityDimensions.scalable(0.6F, 0.85F), 10, 3);
        /**
         * The test sets this before addFreshEntity, because the owner's team is taken when the pet
         * joins the level.
         */
        UUID owner;

        Pet(EntityType<? extends Pet> type, Level level) { super(type, level); }

        @Override public UUID getOwnerUUID() { return owner; }
    }

    @Test
    void aTamedMobInheritsItsOwnersTeamWhenItJoins() {
        Tf2Teams.setTeam(host.player, Tf2Team.BLU);
        Pet pet = Pet.TYPE.create(host.level);
        pet.owner = host.player.getUUID();
        pet.moveTo(2, 64, 2);
        // Joining the level is the step that copies the owner's team, and the assertion reads the
        // TEAM_DATA attachment directly.
        host.level.addFreshEntity(pet);
        assertEquals(Tf2Team.BLU, pet.getData(Tf2Teams.TEAM_DATA).getTeam());
    }

    @Test
    void aTeamlessPlayerWhoKillsARedMercJoinsBlu() {
        MercEntity red = spawn(ModEntities.RED_SPY.get(), 3);
        // A 1000-point player attack kills the RED spy, and the teamless killer is then put on the
        // opposite team, BLU.
        red.hurt(host.level.damageSources().playerAttack(host.player), 1000.0F);
        assertEquals(Tf2Team.BLU, Tf2Teams.getTeam(host.player));
    }

    @Test
    void withTheConfigOffAMercKillLeavesATeamlessPlayerTeamless() {
        ModCommonConfig.COMMON.general.assignPlayerToOppositeTeamOnMercKill.set(false);
        spawn(ModEntities.RED_SPY.get(), 3).hurt(host.level.damageSources().playerAttack(host.player), 1000.0F);
        assertEquals(Tf2Team.NONE, Tf2Teams.getTeam(host.player));
    }

    @Test
    void alliesHitsAndProjectilesDoNoDamageAndEnemiesDo() {
        // The victim and the ally are RED and the enemy is BLU; one arrow is the direct source of
        // both projectile hits, so only the arrow's owner differs.
        MercEntity victim = spawn(ModEntities.RED_HEAVY.get(), 3);
        MercEntity ally = spawn(ModEntities.RED_SNIPER.get(), 6);
        MercEntity enemy = spawn(ModEntities.BLU_SNIPER.get(), 9);
        HuntsmanArrowEntity arrow = new HuntsmanArrowEntity(ModEntities.HUNTSMAN_ARROW.get(), host.level);
        float full = victim.getHealth();
        // hurt returns false when a hit is refused, and here both a melee hit and an arrow owned
        // by a RED ally are refused.
        assertTrue(!victim.hurt(host.level.damageSources().mobAttack(ally), 4.0F));
        assertTrue(!victim.hurt(host.level.damageSources().arrow(arrow, ally), 4.0F));
        assertEquals(full, victim.getHealth());
        assertTrue(victim.hurt(host.level.damageSources().arrow(arrow, enemy), 4.0F));
        assertTrue(victim.getHealth() < full);
    }

    @Test
    void aSneakingPlayerStillDoesNoDamageToAnAlly() {
        Tf2Teams.setTeam(host.player, Tf2Team.RED);
        MercEntity ally = spawn(ModEntities.RED_HEAVY.get(), 3);
        // Sneaking is turned on to show that it does not get past the ally check; the player is
        // RED, like the heavy.
        host.player.setShiftKeyDown(true);
        host.player.attack(ally);
        assertEquals(ally.getMaxHealth(), ally.getHealth());
    }
}
