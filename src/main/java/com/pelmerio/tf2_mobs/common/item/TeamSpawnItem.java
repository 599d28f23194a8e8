/*
 * Spawns a whole mercenary team, all set to this item's fixed team, in a ring around the block
 * next to the clicked face. The overridden use handler reads the level, player, stack, clicked
 * block and face from the UseOnContext. It turns the block next to the face into a center point
 * and passes it to spawnFullTeam. That method picks the nine red or blu entity-type suppliers and
 * resolves each one only at spawn time. Each merc gets an equal-angle slot on a circle of radius
 * 1.0 before it is set up and added to the level.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TeamSpawnItem extends Item {

    /**
     * Set once in the constructor; it picks the type list and is also the team assigned to every
     * spawned merc.
     */
    private final MercEntity.Team team;

    public TeamSpawnItem(MercEntity.Team team, Properties properties) {
        super(properties);
        this.team = team;
    }

    /**
     * If the level's f_46443_ flag is set, returns SUCCESS before the ServerLevel cast and spawns
     * nothing; otherwise it spawns the team and returns CONSUME.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (level.f_46443_) return InteractionResult.SUCCESS;

        ServerLevel server = (ServerLevel) level;
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.m_43722_();

        BlockPos clicked = ctx.m_8083_();
        Direction face = ctx.m_43719_();
        // The ring is centered on this block, built from the clicked block and the face, not on
        // the clicked block itself.
        BlockPos spawnBase = clicked.m_121945_(face);

        Vec3 center = Vec3.m_82512_(spawnBase);

        spawnFullTeam(server, center);

        // m_41774_(1) runs only for a non-null player whose abilities' f_35937_ flag is false;
        // with no player nothing is taken from the stack.
        if (player != null && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        return InteractionResult.CONSUME;
    }

    private void spawnFullTeam(ServerLevel level, Vec3 center) {
        // Any team other than RED gets the blu list.
        List<Supplier<? extends EntityType<? extends MercEntity>>> list =
                team == MercEntity.Team.RED ? redTeamTypes() : bluTeamTypes();

        double radius = 1.0;
        // Both lists always hold nine entries, so the step is 40 degrees and never a division by
        // zero.
        double angleStep = 360.0 / list.size();

        for (int i = 0; i < list.size(); i++) {
            EntityType<? extends MercEntity> type = list.get(i).get();
            MercEntity merc = type.m_20615_(level);
            // A null entity is skipped, leaving its angle slot empty instead of shifting the
            // others.
            if (merc == null) continue;

            merc.setTeam(team);

            // Example: i = 2 gives 80 degrees, so x = center + 0.174 and z = center + 0.985 at
            // radius 1.0.
            double angle = Math.toRadians(i * angleStep);
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double y = center.f_82480_;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            merc.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360F, 0F);

            // Finalize the spawn using the local difficulty at the merc's position
            DifficultyInstance difficulty = level.m_6436_(BlockPos.m_274561_(x, y, z));
            merc.m_6518_(level, difficulty, MobSpawnType.MOB_SUMMONED, null, null);

            // The merc is added only after its team, position and m_6518_ setup are done.
            level.m_7967_(merc);
        }
    }

    /**
     * Built fresh on each call, and the order fixes each class's angle slot in the ring.
     */
    private List<Supplier<? extends EntityType<? extends MercEntity>>> redTeamTypes() {
        List<Supplier<? extends EntityType<? extends MercEntity>>> list = new ArrayList<>();
        list.add(ModEntities.RED_SCOUT);
        list.add(ModEntities.RED_SOLDIER);
        list.add(ModEntities.RED_PYRO);
        list.add(ModEntities.RED_DEMOMAN);
        list.add(ModEntities.RED_HEAVY);
        list.add(ModEntities.RED_ENGINEER);
        list.add(ModEntities.RED_MEDIC);
        list.add(ModEntities.RED_SNIPER);
        list.add(ModEntities.RED_SPY);
        return list;
    }

    private List<Supplier<? extends EntityType<? extends MercEntity>>> bluTeamTypes() {
        List<Supplier<? extends EntityType<? extends MercEntity>>> list = new ArrayList<>();
        list.add(ModEntities.BLU_SCOUT);
        list.add(ModEntities.BLU_SOLDIER);
        list.add(ModEntities.BLU_PYRO);
        list.add(ModEntities.BLU_DEMOMAN);
        list.add(ModEntities.BLU_HEAVY);
        list.add(ModEntities.BLU_ENGINEER);
        list.add(ModEntities.BLU_MEDIC);
        list.add(ModEntities.BLU_SNIPER);
        list.add(ModEntities.BLU_SPY);
        return list;
    }
}
