/*
 * Spawn item that, when used on a block, spawns a robot heavy on the server in the block next to
 * the clicked face. It puts the heavy on the ROBOTS team and makes it a giant when the player is
 * sneaking. It also fills the heavy's primary ammo to its maximum, then uses up one item unless
 * the player is in creative mode.
 */
package com.pelmerio.tf2_mobs.common.item.spawners;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotHeavyEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class RobotHeavySpawnItem extends Item {

    public RobotHeavySpawnItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client reports success without spawning anything; the entity is created only on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.FAIL;

        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // Uses the block next to the clicked face, e.g. clicking the top face of a block at y=64
        // spawns at y=65.
        BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());

        RobotHeavyEntity heavy = ModEntities.ROBOT_HEAVY.get().spawn(
                serverLevel,
                stack,
                player,
                spawnPos,
                MobSpawnType.SPAWN_EGG,
                false,
                false
        );

        // If the spawn fails, the item is not used up and nothing else is set.
        if (heavy == null) return InteractionResult.FAIL;

        Tf2Teams.setTeam(heavy, Tf2Team.ROBOTS);

        // crouch -> giant
        boolean giant = player != null && player.isShiftKeyDown();
        heavy.setGiantRobot(giant);

        // prime primary ammo once
        heavy.setAmmo(MercEntity.WeaponSlot.PRIMARY, heavy.maxAmmo(MercEntity.WeaponSlot.PRIMARY));

        // A null player counts as not creative, so the stack still shrinks by one.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.CONSUME;
    }
}
