/*
 * Builds the /tf2 command tree and carries out each command. The tree is rebuilt whenever the
 * game-bus command registration event fires, and every branch sits under one root that demands
 * permission level 2. Each executable node pulls its arguments from the context and hands them to
 * a do-helper. The helper reports through sendSuccess or sendFailure and returns 1 on success or 0
 * on failure; clear_checkpoints instead returns how many blocks it removed. Teams are read and
 * written through Tf2Teams, but a merc's team is stored as its faction id. Raid and Saxton
 * summoning each resolve a player and an origin, then hand off to the raid manager or the spawn
 * helper.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidInstance;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidManager;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.SaxtonSummonHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * /tf2 ... root command with subcommands:
 *  - team                           show own team
 *  - team status                    show own team
 *  - team join <red|blu> <target>   (defaults to self if no target)
 *  - team leave <target>            (defaults to self if no target)
 *
 * /tf2 hire <target>           (player must be same TF2 team)
 * /tf2 fire <target>           (owner or OP can fire)
 * /tf2 raid <red|blu> [<player>] [<pos>]   (player target; pos optional)
 * /tf2 summon_saxton [<player>] [<pos>]
 * /tf2 clear_checkpoints
 *
 * Note: Commands register on RegisterCommandsEvent (game bus) via @EventBusSubscriber.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class ModCommands {
    private ModCommands() {}

    /**
     * Runs on each command registration event and hands the dispatcher to register, which adds the
     * whole tree again.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires check sits on the root literal, so it gates every subcommand below it. A
        // source under permission level 2 cannot run any /tf2 command at all, including team, hire
        // and fire.
        d.register(Commands.literal("tf2")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // A bare /tf2 only prints a usage hint and counts as a success.
                    ctx.getSource().sendSuccess(() -> Component.literal("TF2 Mobs: use /tf2 team ..."), false);
                    return 1;
                })

                // -----------------------
                // /tf2 clear_checkpoints | /tf2 summon_saxton [<player>] [<pos>]
                // -----------------------
                .then(Commands.literal("clear_checkpoints")
                    .executes(ctx -> doClearCheckpoints(ctx.getSource()))
                )
                .then(Commands.literal("summon_saxton")
                        // summon at executing player position
                        .executes(ctx -> doSummonSaxton(ctx.getSource(), null, null))
                        // target player, optionally with a position
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    // With only a player given, doSummonSaxton spawns at that
                                    // player's position in that player's level.
                                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                    return doSummonSaxton(ctx.getSource(), p, null);
                                })
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                            // getLoadedBlockPos throws a syntax exception if the
                                            // position is unloaded or outside the world, so the
                                            // command fails before any spawn is attempted.
                                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                            return doSummonSaxton(ctx.getSource(), p, pos);
                                        })
                                )
                        )
                        // optional position
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> {
                                    // This branch gives a position without a player.
                                    // doSummonSaxton still takes the level from the executing
                                    // player, so a console source fails here even with
                                    // coordinates.
                                    BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                    return doSummonSaxton(ctx.getSource(), null, pos);
                                })
                        )
                )
                //-----------------------
                // /tf2 raid <red|blu> [<player>] [<pos>]
                //-----------------------
                .then(Commands.literal("raid")
                        .then(Commands.literal("red")
                                .executes(ctx -> doRaid(ctx.getSource(), Tf2Team.RED, null, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            // The named player takes the executor's place as the
                                            // raid's viewer, and that player's TF2 team is the one
                                            // checked.
                                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                            return doRaid(ctx.getSource(), Tf2Team.RED, p, null);
                                        })
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                                    // Player and position together: the raid is tied to
                                                    // that player but starts at the given block.
                                                    BlockPos at = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                                    return doRaid(ctx.getSource(), Tf2Team.RED, p, at);
                                                })
                                        )
                                )
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> {
                                            // Position only: the viewer falls back to the
                                            // executing player, so this form needs a player
                                            // source.
                                            BlockPos at = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                            return doRaid(ctx.getSource(), Tf2Team.RED, null, at);
                                        })
                                )
                        )
                        .then(Commands.literal("blu")
                                .executes(ctx -> doRaid(ctx.getSource(), Tf2Team.BLU, null, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                            return doRaid(ctx.getSource(), Tf2Team.BLU, p, null);
                                        })
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                                    BlockPos at = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                                    return doRaid(ctx.getSource(), Tf2Team.BLU, p, at);
                                                })
                                        )
                                )
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> {
                                            BlockPos at = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                            return doRaid(ctx.getSource(), Tf2Team.BLU, null, at);
                                        })
                                )
                        )
                )
                //-----------------------
                // /tf2 hire <target> | /tf2 fire <target>
                //-----------------------
                .then(Commands.literal("hire")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // Hiring needs a player executor, because the new owner's UUID
                                    // comes from it. The target can be any single entity, and
                                    // non-mercs are rejected inside doHire.
                                    ServerPlayer p = src.getPlayerOrException();
                                    var t = EntityArgument.getEntity(ctx, "target");
                                    return doHire(src, p, t);
                                })
                        )
                )
                .then(Commands.literal("fire")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // As with hire, only a player source can run this. The
                                    // executing player is the one whose ownership doFire checks.
                                    ServerPlayer p = src.getPlayerOrException();
                                    var t = EntityArgument.getEntity(ctx, "target");
                                    return doFire(src, p, t);
                                })
                        )
                )

                // -----------------------
                // /tf2 team [status | join <red|blu> [<target>] | leave [<target>]]
                // -----------------------
                .then(Commands.literal("team")
                        .executes(ctx -> {
                            // Reads the executor's team through Tf2Teams and prints its enum name,
                            // which may be NONE.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            Tf2Team t = Tf2Teams.getTeam(p);
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Your TF2 team: " + t.name()), false);
                            return 1;
                        })
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    // The same output as bare /tf2 team; status is an explicit
                                    // alias.
                                    Tf2Team t = Tf2Teams.getTeam(p);
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Your TF2 team: " + t.name()), false);
                                    return 1;
                                })
                        )
                        .then(Commands.literal("join")
                                .then(Commands.literal("red")
                                        //defaults to self if no target
                                        .executes(ctx -> doJoin(ctx.getSource(), Tf2Team.RED, null))
                                        // explicit target entity
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .executes(ctx -> {
                                                    // Any entity is accepted here, and doJoin rejects
                                                    // entities that are not living.
                                                    Entity t = EntityArgument.getEntity(ctx, "target");
                                                    return doJoin(ctx.getSource(), Tf2Team.RED, t);
                                                })
                                        )
                                )
                                .then(Commands.literal("blu")
                                        .executes(ctx -> doJoin(ctx.getSource(), Tf2Team.BLU, null))
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .executes(ctx -> {
                                                    // Same path as the red branch, with BLU passed as
                                                    // the team.
                                                    Entity t = EntityArgument.getEntity(ctx, "target");
                                                    return doJoin(ctx.getSource(), Tf2Team.BLU, t);
                                                })
                                        )
                                )
                        )

                        //-----------------------
                        // /tf2 team leave [<target>]   -> sets NONE
                        //-----------------------
                        .then(Commands.literal("leave")
                                .executes(ctx -> doLeave(ctx.getSource(), null))
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .executes(ctx -> {
                                            // Leaving goes through doJoin with NONE, so the
                                            // explicit target follows the same living-entity rule.
                                            Entity t = EntityArgument.getEntity(ctx, "target");
                                            return doLeave(ctx.getSource(), t);
                                        })
                                )
                        )
                )
        );
    }

    /**
     * Sets the team of the explicit target, or of the command source's own entity when no target
     * is given.
     */
    private static int doJoin(CommandSourceStack src, Tf2Team team, @Nullable Entity target)
            throws CommandSyntaxException {
        Entity actual = target;
        if (actual == null) {
            // With no target, the source entity is used. From the console this is null and the
            // command fails with 0 instead of throwing.
            actual = src.getEntity();
            if (actual == null) {
                src.sendFailure(Component.literal("No target specified (and command source is not an entity)."));
                return 0;
            }
        }

        // Only living entities carry a TF2 team here. For example, joining a dropped item entity
        // to RED falls through to the failure message.
        if (actual instanceof LivingEntity le) {
            if (le instanceof MercEntity merc) {
                // A merc's team is written as its numeric faction id rather than through Tf2Teams.
                // Later reads such as Tf2Team.fromId(merc.getFactionId()) in doHire depend on
                // this.
                merc.setFactionId(team.id);
            } else {
                // Players and every other living entity store their team through Tf2Teams.
                Tf2Teams.setTeam(le, team);
            }
            src.sendSuccess(() -> Component.literal("Set TF2 team of " + le.getName().getString()
                    + " to " + team.name()), false);
            return 1;
        }

        src.sendFailure(Component.literal("Target must be a living entity."));
        return 0;
    }

    private static int doLeave(CommandSourceStack src, @Nullable Entity target)
            throws CommandSyntaxException {
        // Leaving means joining NONE. Targeting, failures and the "Set TF2 team of X to NONE"
        // message all come from doJoin.
        return doJoin(src, Tf2Team.NONE, target);
    }

    //-----------------------
    // /tf2 hire <target>
    //-----------------------
    private static int doHire(CommandSourceStack src, Player player, Entity target) {
        // Only MercEntity targets can be hired. Anything else gets the failure message at the end
        // of the method.
        if (target instanceof MercEntity merc) {

            // Disallow hiring for banners
            if (merc instanceof AbstractTeamBannerEntity) {
                src.sendFailure(Component.literal("Banners cannot be hired."));
                return 0;
            }

            Tf2Team pt = Tf2Teams.getTeam(player);
            Tf2Team mt = Tf2Team.fromId(merc.getFactionId());
            // A player with no team can never hire. For example, a RED player targeting a merc
            // whose faction id maps to BLU is refused, while a RED merc passes.
            if (pt == Tf2Team.NONE || pt != mt) {
                src.sendFailure(Component.literal("You can hire only mercs of your TF2 team."));
                return 0;
            }
            // Ownership is the merc's owner UUID, which doFire tests through isHiredBy.
            merc.setOwnerUUID(player.getUUID());
            // The merc is also put in the hiring player's scoreboard team, if the player has one.
            copyScoreboardTeamFromPlayer(player, merc);
            src.sendSuccess(() -> Component.literal("Hired " + merc.getName().getString()), false);
            return 1;
        }
        src.sendFailure(Component.literal("Target must be a MercEntity."));
        return 0;
    }

    //-----------------------
    // /tf2 fire <target>
    //-----------------------
    private static int doFire(CommandSourceStack src, Player player, Entity target) {
        if (target instanceof MercEntity merc) {
            // Firing is allowed when the executing player owns the merc or the source holds
            // permission level 2.
            if (!merc.isHiredBy(player) && !src.hasPermission(2)) {
                src.sendFailure(Component.literal("You are not the owner."));
                return 0;
            }
            // Clearing the owner UUID ends the hire. The merc's faction id and scoreboard team are
            // left as they were.
            merc.setOwnerUUID(null);
            src.sendSuccess(() -> Component.literal("Fired " + merc.getName().getString()), false);
            return 1;
        }
        src.sendFailure(Component.literal("Target must be a mercenary."));
        return 0;
    }

    /**
     * Moves the entity into the player's vanilla scoreboard team, keyed by scoreboard names.
     * Nothing happens on the client side or when the player is on no scoreboard team, and in that
     * case the entity keeps whatever team it had.
     */
    private static void copyScoreboardTeamFromPlayer(Player p, net.minecraft.world.entity.Entity e) {
        if (p.level().isClientSide) return;
        var sb = p.getScoreboard();
        var team = sb.getPlayersTeam(p.getScoreboardName());
        if (team == null) return;
        // Any error from leaving the entity's current team is swallowed so that the add below
        // still runs.
        try { sb.removePlayerFromTeam(e.getScoreboardName()); } catch (Throwable ignored) {}
        sb.addPlayerToTeam(e.getScoreboardName(), team);
    }

    //-----------------------
    // /tf2 raid <red|blu> [<player>] [<pos>]
    //-----------------------
    private static int doRaid(CommandSourceStack src, Tf2Team attackers, @Nullable ServerPlayer target, @Nullable BlockPos pos) throws CommandSyntaxException {

        // The viewer is the explicit player or, failing that, the executor. Its team must not be
        // NONE, and a missing player source throws before the team check.
        ServerPlayer viewer = (target != null) ? target : src.getPlayerOrException();
        Tf2Team pt = Tf2Teams.getTeam(viewer);
        if (pt == Tf2Team.NONE) {
            src.sendFailure(Component.literal("Target player has no TF2 team."));
            return 0;
        }
        // Without a position the raid starts at the viewer's current block position.
        BlockPos origin = (pos != null) ? pos : viewer.blockPosition();
        // Catching Throwable turns any failure inside startRaid, checked or unchecked, into a chat
        // failure returning 0. An exception with no message shows as "null".
        try {
            Tf2RaidInstance raid = Tf2RaidManager.startRaid(viewer, origin, attackers);
            src.sendSuccess(() -> Component.literal("Started TF2 raid "
                    + attackers.name() + " at " + origin.toShortString()
                    + " (hostile=" + raid.hostile + ")"), false);
            return 1;
        } catch (Throwable ex) {
            src.sendFailure(Component.literal("Failed to start raid: " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Removes every red and blue checkpoint block in loaded chunks around the executor. It scans a
     * square of (2 × viewDistance + 1)² chunk positions: with a view distance of 10 that is 21 ×
     * 21 = 441 chunks, each checked column by column over the full build height.
     */
    private static int doClearCheckpoints(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Block redCheckpoint = ModBlocks.RED_CHECKPOINT.get();
        Block bluCheckpoint = ModBlocks.BLU_CHECKPOINT.get();

        ChunkPos center = player.chunkPosition();
        // The server-wide view distance sets the radius, not the player's own client setting.
        int viewDistance = src.getServer().getPlayerList().getViewDistance();

        int removed = 0;

        for (int cx = center.x - viewDistance; cx <= center.x + viewDistance; cx++) {
            for (int cz = center.z - viewDistance; cz <= center.z + viewDistance; cz++) {
                // Unloaded chunks are skipped, so the scan never loads or generates terrain.
                if (!level.hasChunk(cx, cz)) continue;

                LevelChunk chunk = level.getChunk(cx, cz);
                // A chunk's world corner is its chunk coordinate times 16, and adding 15 covers
                // all 16 columns. For example, chunk (2, -1) spans x 32..47 and z -16..-1.
                BlockPos min = chunk.getPos().getWorldPosition();
                int minX = min.getX();
                int minZ = min.getZ();
                int maxX = minX + 15;
                int maxZ = minZ + 15;

                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        // The min build height is inclusive and the max is exclusive, matching the
                        // level's valid block range.
                        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            BlockState state = level.getBlockState(pos);
                            Block block = state.getBlock();

                            if (block == redCheckpoint || block == bluCheckpoint) {
                                // Passing false means the checkpoint drops no item. Each destroyed
                                // block adds one to the count.
                                level.destroyBlock(pos, false);
                                removed++;
                            }
                        }
                    }
                }
            }
        }

        // Lambdas can only capture effectively final locals, so the count is copied here.
        int finalRemoved = removed;
        // The true flag also broadcasts this feedback to other operators.
        src.sendSuccess(
                () -> Component.literal("Removed " + finalRemoved + " checkpoint blocks in loaded area around "
                        + player.getName().getString()),
                true
        );
        // The command's result is the number of blocks removed, so it is 0 when no checkpoints
        // were found.
        return removed;
    }
    //-----------------------
    // /tf2 summon_saxton [<player>] [<pos>]
    //-----------------------

    private static int doSummonSaxton(CommandSourceStack src, @Nullable ServerPlayer target, @Nullable BlockPos pos) throws CommandSyntaxException {
        // The viewer supplies the level and the default spawn point. Without an explicit player a
        // non-player source throws here.
        ServerPlayer viewer = (target != null) ? target : src.getPlayerOrException();
        ServerLevel level = viewer.serverLevel();

        Vec3 summonPos;
        if (pos != null) {
            // atCenterOf adds 0.5 on each axis. For example, block (10, 64, -3) becomes (10.5,
            // 64.5, -2.5).
            summonPos = Vec3.atCenterOf(pos);
        } else {
            summonPos = viewer.position();
        }

        // A null from the spawn helper is the only failure case here and is reported with 0.
        SaxtonAirplaneEntity airplane = SaxtonSummonHelper.spawnSaxtonAirplane(level, summonPos);
        if (airplane == null) {
            src.sendFailure(Component.literal("Failed to spawn Saxton airplane."));
            return 0;
        }

        src.sendSuccess(
                () -> Component.literal("Spawned Saxton airplane at "
                        + BlockPos.containing(summonPos).toShortString()),
                false
        );
        return 1;
    }
}
