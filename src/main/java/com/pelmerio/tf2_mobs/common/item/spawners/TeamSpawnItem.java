/*
 * Spawns one mercenary per listed class for a fixed team around the block face a player clicks,
 * with all spawning done on the server. useOn works out the target position and whether Shift is
 * held, then spawnFullTeam picks an entity type for each slot and places each merc on a one-block
 * ring. It then runs spawn finalization and the spawn-armor helper on each merc and adds it to the
 * level. The team given at construction picks both the type list used and the team set on every
 * merc.
 */
package com.pelmerio.tf2_mobs.common.item.spawners;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.MercSpawnArmorHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Each item instance serves one team, fixed at construction and never changed.
 */
public class TeamSpawnItem extends Item {
    private final Tf2Team team;

    public TeamSpawnItem(Tf2Team team, Properties properties) {
        super(properties);
        this.team = team;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client returns SUCCESS without spawning so the hand swing plays, while the server
        // does the real work below.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (level instanceof ServerLevel serverLevel) {
            Player player = context.getPlayer();
            ItemStack stack = context.getItemInHand();

            // 1. CALCULATE SPAWN POSITION (the block next to the clicked face)
            BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());
            // Centering in the free neighbouring block keeps the ring of mercs off the clicked
            // block itself.
            Vec3 center = Vec3.atCenterOf(spawnPos);

            // 2. CHECK IF PLAYER IS SHIFTING
            boolean randomTeam = player != null && player.isShiftKeyDown();

            // 3. SPAWN THE TEAM
            spawnFullTeam(serverLevel, center, randomTeam);

            // 4. CONSUME THE ITEM
            if (player != null && !player.getAbilities().instabuild) {
                // A null player or a player in creative mode leaves the stack untouched.
                stack.shrink(1);
            }

            return InteractionResult.CONSUME;
        }

        return InteractionResult.FAIL;
    }

    /**
     * The slot count equals the type list size, so nine mercs spawn. With randomTeam each slot
     * draws on its own, so classes can repeat or be absent, but positions still follow the slot
     * index.
     */
    private void spawnFullTeam(ServerLevel level, Vec3 center, boolean randomTeam) {
        // Build the list of classes to spawn
        List<Supplier<? extends EntityType<? extends MercEntity>>> availableTypes =
                team == Tf2Team.RED ? redTeamTypes() : bluTeamTypes();

        int teamSize = availableTypes.size();
        if (teamSize == 0) return;

        // Mercs are placed evenly on a small circle around the center
        double radius = 1.0;
        // With nine types the step is 40 degrees, so slot 2 sits at 80 degrees, about 0.17 blocks
        // along x and 0.98 along z from the center.
        double angleStep = 360.0 / teamSize;

        for (int i = 0; i < teamSize; i++) {
            // Determine which class to spawn
            Supplier<? extends EntityType<? extends MercEntity>> supplier = randomTeam
                    ? availableTypes.get(level.random.nextInt(availableTypes.size())) // Random if shifting
                    : availableTypes.get(i); // Sequential interval if regular click

            EntityType<? extends MercEntity> type = supplier.get();
            // When create returns null that slot is skipped, leaving a gap in the ring.
            MercEntity merc = type.create(level);

            if (merc != null) {
                Tf2Teams.setTeam(merc, this.team);

                double angleRad = Math.toRadians(i * angleStep);
                double x = center.x + Math.cos(angleRad) * radius;
                double y = center.y;
                double z = center.z + Math.sin(angleRad) * radius;

                // Each merc gets a random yaw in [0, 360) and level pitch, and y stays at the
                // block-center height.
                merc.moveTo(x, y, z, level.random.nextFloat() * 360.0F, 0.0F);

                // Difficulty is read at the merc's own block, so finalization sees the local
                // difficulty for that spot.
                DifficultyInstance difficulty = level.getCurrentDifficultyAt(BlockPos.containing(x, y, z));
                EventHooks.finalizeMobSpawn(merc, level, difficulty, MobSpawnType.MOB_SUMMONED, null);
                MercSpawnArmorHelper.tryApplySpawnArmor(merc);
                // Team, position, finalization and the armor helper all run before the merc is
                // added, so it enters the level already set up.
                level.addFreshEntity(merc);
            }
        }
    }

    /**
     * A new immutable list is built on each call, and its order is the order of ring slots for a
     * normal click.
     */
    private List<Supplier<? extends EntityType<? extends MercEntity>>> redTeamTypes() {
        return List.of(
                ModEntities.RED_SCOUT, ModEntities.RED_SOLDIER, ModEntities.RED_PYRO,
                ModEntities.RED_DEMOMAN, ModEntities.RED_HEAVY, ModEntities.RED_ENGINEER,
                ModEntities.RED_MEDIC, ModEntities.RED_SNIPER, ModEntities.RED_SPY
        );
    }

    private List<Supplier<? extends EntityType<? extends MercEntity>>> bluTeamTypes() {
        return List.of(
                ModEntities.BLU_SCOUT, ModEntities.BLU_SOLDIER, ModEntities.BLU_PYRO,
                ModEntities.BLU_DEMOMAN, ModEntities.BLU_HEAVY, ModEntities.BLU_ENGINEER,
                ModEntities.BLU_MEDIC, ModEntities.BLU_SNIPER, ModEntities.BLU_SPY
        );
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The same gray line is shown for every stack of this item.
        tooltip.add(
                Component.translatable("item.tf2_mobs.team_spawner.tooltip")
                        .withStyle(ChatFormatting.GRAY)
        );
    }
}
