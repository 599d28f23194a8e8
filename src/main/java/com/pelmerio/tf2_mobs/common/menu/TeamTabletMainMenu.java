/*
 * Runs the team tablet's slotless menu. On the server, clickMenuButton handles four button ids: it
 * cycles order or aggro mode across the mercs selected on the tablet, starts or cancels a dismiss
 * countdown or summons stored mercs, or teleports the selected mercs to the owner.
 * broadcastChanges refreshes three integers each call, and the data slots registered in the
 * constructor mirror them to the client. Which mercs are selected comes from the tablet stack.
 * Per-tablet state lives in saved data keyed by player UUID and tablet id. On the client, pending
 * ordinals hold the preview modes, seeded from a selected merc within 128 blocks.
 */
package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.item.team_tablet.AustraliumTeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletMercStorageSavedData;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.registry.ModMenus;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TeamTabletMainMenu extends AbstractContainerMenu {

    /**
     * Button ids passed to clickMenuButton; the screen and the server menu must use the same
     * values for each action.
     */
    public static final int BTN_GROUP_ORDER_CYCLE = 0;
    public static final int BTN_GROUP_AGGRO_CYCLE = 1;
    public static final int BTN_DISMISS_SUMMON = 2;
    public static final int BTN_CALL_EVERYONE = 3;

    /**
     * Ties this menu to one tablet stack; every lookup re-finds that stack in the player's hands
     * by this id.
     */
    private final UUID tabletId;
    /**
     * Ordinal of the order mode to display; -1 means none chosen yet, so the UI getters fall back
     * to a nearby merc's actual mode.
     */
    private int pendingOrderOrdinal = -1;
    private int pendingAggroOrdinal = -1;

    /**
     * Written on the server in broadcastChanges; on the client they change only through the data
     * slots, so the client getters read the last synced values.
     */
    private int syncedRecallMode = 0;
    private int syncedDismissLeft = 0;
    private int syncedCooldownLeft = 0;

    private final Player player;

    /**
     * Client-side constructor; the tablet UUID is the first thing read from the menu-open buffer.
     */
    public TeamTabletMainMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf.readUUID());
    }

    public TeamTabletMainMenu(int containerId, Inventory inv, UUID tabletId) {
        super(ModMenus.TEAM_TABLET_MAIN.get(), containerId);
        this.tabletId = tabletId;
        this.player = inv.player;
        // The three slots get indices in registration order, and both sides run this constructor,
        // so reordering these calls on one side only would swap values.
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return syncedRecallMode;
            }

            @Override
            public void set(int v) {
                syncedRecallMode = v;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return syncedDismissLeft;
            }

            @Override
            public void set(int v) {
                syncedDismissLeft = v;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return syncedCooldownLeft;
            }

            @Override
            public void set(int v) {
                syncedCooldownLeft = v;
            }
        });
        // Seeds the previews from a visible selected merc so the first frame shows its real modes
        // instead of the defaults.
        if (inv.player != null) {
            initPendingFromAnySelected(inv.player);
        }
    }

    public UUID getTabletId() {
        return tabletId;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the tablet with this id is in the main hand or off hand.
        ItemStack stack = findTabletById(player, tabletId);
        return !stack.isEmpty();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots exist, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        // The parent sends before the fields below are recomputed, so each new value reaches the
        // client on the following call.
        super.broadcastChanges();
        if (!(player instanceof ServerPlayer sp)) return;

        MinecraftServer server = sp.getServer();
        if (server == null) return;

        TeamTabletMercStorageSavedData data = TeamTabletMercStorageSavedData.get(server);
        // getIfPresent keeps a player who only views the menu from getting a state entry created.
        TeamTabletMercStorageSavedData.TabletState st = data.getIfPresent(sp.getUUID(), tabletId);

        long now = sp.serverLevel().getGameTime();
        // With no state, all three values read as zero, i.e. dismiss mode with no timers running.
        if (st == null) {
            syncedDismissLeft = 0;
            syncedCooldownLeft = 0;
            syncedRecallMode = 0;
            return;
        }
        boolean dismissActive = TeamTabletMercStorageSavedData.isDismissActive(st);
        boolean cooldown = TeamTabletMercStorageSavedData.isCooldownActive(st, now);

        // Inactive timers are forced to zero so the client can treat any nonzero value as running.
        syncedDismissLeft = dismissActive ? TeamTabletMercStorageSavedData.dismissSecondsLeft(st, now) : 0;
        syncedCooldownLeft = cooldown ? TeamTabletMercStorageSavedData.cooldownSecondsLeft(st, now) : 0;

        // 1 = stored mercs can be summoned, 0 = button dismisses
        syncedRecallMode = st.hasStored ? 1 : 0;
    }

    public int getRecallModeClient() {
        return syncedRecallMode;
    }

    public int getDismissSecondsLeftClient() {
        return syncedDismissLeft;
    }

    public int getCooldownSecondsLeftClient() {
        return syncedCooldownLeft;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Returns true on the client without acting; the real work runs only in the server's copy
        // of the menu.
        if (player.level().isClientSide) return true;
        if (!(player instanceof ServerPlayer sp)) return false;

        MinecraftServer server = sp.getServer();
        if (server == null) return false;

        // Re-resolves the stack on every click, so a tablet moved out of both hands refuses all
        // buttons.
        ItemStack tabletStack = findTabletById(sp, tabletId);
        if (tabletStack.isEmpty()) return false;
        boolean australiumTablet = tabletStack.getItem() instanceof AustraliumTeamTabletItem;

        Set<UUID> selected = TeamTabletSelectionData.getSelectedUuids(tabletStack);

        ServerLevel sl = sp.serverLevel();
        long now = sl.getGameTime();

        TeamTabletMercStorageSavedData data = TeamTabletMercStorageSavedData.get(server);
        // Unlike broadcastChanges this creates the entry if absent, because the dismiss branch
        // writes timers into it.
        TeamTabletMercStorageSavedData.TabletState st = data.getOrCreate(sp.getUUID(), tabletId);

        if (id == BTN_GROUP_ORDER_CYCLE) {
            // The next mode comes from one live selected merc rather than the pending value, then
            // goes to the whole group; with len 3 and the merc at ordinal 2, next is (2 + 1) % 3 =
            // 0. If no selected merc is loaded, alive and hired, the click fails.
            MercEntity rep = findRepresentativeMercServer(server, sp, selected);
            if (rep == null) return false;

            int len = MercEntity.OrderMode.values().length;
            int cur = rep.getOrderMode().ordinal();
            int next = (cur + 1) % len;
            MercEntity.OrderMode nextMode = MercEntity.OrderMode.values()[next];

            applyOrderModeToGroup(server, sp, selected, nextMode);
            // Updates only the server's copy; the client advances its own value through
            // clientCycleOrderPreview.
            pendingOrderOrdinal = next;
            return true;
        } else if (id == BTN_GROUP_AGGRO_CYCLE) {
            MercEntity rep = findRepresentativeMercServer(server, sp, selected);
            if (rep == null) return false;

            int len = MercEntity.AggroMode.values().length;
            int cur = rep.getAggroMode().ordinal();
            int next = (cur + 1) % len;
            MercEntity.AggroMode nextMode = MercEntity.AggroMode.values()[next];

            applyAggroModeToGroup(server, sp, selected, nextMode);
            pendingAggroOrdinal = next;
            return true;
        } else if (id == BTN_DISMISS_SUMMON) {
            // While the cooldown runs, both summoning and dismissing are refused.
            if (TeamTabletMercStorageSavedData.isCooldownActive(st, now)) {
                return false;
            }

            if (st.hasStored) {
                // A stored flag with an empty list is simply reset, and no cooldown starts.
                if (st.stored.isEmpty()) {
                    data.clearStored(st);
                    data.setDirty();
                    return true;
                }

                int spawned = summonStored(server, sp, st, australiumTablet);
                // Only a summon that spawned at least one merc clears storage and starts a
                // 1200-tick cooldown (60 seconds at 20 ticks per second); if nothing spawned, the
                // records stay for another try.
                if (spawned > 0) {
                    data.clearStored(st);
                    st.cooldownUntilGameTime = now + 1200L;
                    data.setDirty();
                    sp.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.summon_done", spawned), true);
                    return true;
                }
                return false;
            }

            // A second press during the countdown cancels it by resetting the end time to -1.
            if (TeamTabletMercStorageSavedData.isDismissActive(st)) {
                st.dismissEndGameTime = -1L;
                st.dismissLastActionbarTick = -1L;
                data.setDirty();
                sp.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_canceled"), true);
                return true;
            } else {
                if (selected.isEmpty()) return false;

                // Sets a 200-tick countdown, matching the 10 seconds in the message; this branch
                // only records the end time and resets the action-bar tick.
                st.dismissEndGameTime = now + 200L;
                st.dismissLastActionbarTick = -1L;
                data.setDirty();
                sp.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_countdown", 10), true);
                return true;
            }
        } else if (id == BTN_CALL_EVERYONE) {
            // Calling is limited to australium tablets with a non-empty selection; the click
            // counts as handled only if at least one merc moved.
            if (!australiumTablet) return false;
            if (selected.isEmpty()) return false;
            int moved = callSelectedMercsToOwner(server, sp, selected);
            return moved > 0;
        }

        return false;
    }

    /**
     * A valid pending ordinal wins over the live merc; with neither, FOLLOW is shown.
     */
    public MercEntity.OrderMode getOrderModeForUi(Player player) {
        MercEntity rep = findRepresentativeMercClient(player);
        int len = MercEntity.OrderMode.values().length;
        int v = pendingOrderOrdinal;
        if (v >= 0 && v < len) return MercEntity.OrderMode.values()[v];

        return rep != null ? rep.getOrderMode() : MercEntity.OrderMode.FOLLOW;
    }

    /**
     * Same precedence as the order getter, defaulting to NEUTRAL.
     */
    public MercEntity.AggroMode getAggroModeForUi(Player player) {
        MercEntity rep = findRepresentativeMercClient(player);
        int len = MercEntity.AggroMode.values().length;
        int v = pendingAggroOrdinal;
        if (v >= 0 && v < len) return MercEntity.AggroMode.values()[v];

        return rep != null ? rep.getAggroMode() : MercEntity.AggroMode.NEUTRAL;
    }

    /**
     * Advances the client-only preview one step. With no valid pending value it starts from the
     * nearby merc's mode, or from ordinal 0 when none is found, so that first press yields ordinal
     * 1.
     */
    public void clientCycleOrderPreview(@Nullable Player player) {
        int len = MercEntity.OrderMode.values().length;
        int cur = pendingOrderOrdinal;
        if (cur < 0 || cur >= len) {
            MercEntity rep = player != null ? findRepresentativeMercClient(player) : null;
            cur = rep != null ? rep.getOrderMode().ordinal() : 0;
        }
        pendingOrderOrdinal = (cur + 1) % len;
    }

    /**
     * Aggro counterpart of clientCycleOrderPreview, with the same fallback and wraparound.
     */
    public void clientCycleAggroPreview(@Nullable Player player) {
        int len = MercEntity.AggroMode.values().length;
        int cur = pendingAggroOrdinal;
        if (cur < 0 || cur >= len) {
            MercEntity rep = player != null ? findRepresentativeMercClient(player) : null;
            cur = rep != null ? rep.getAggroMode().ordinal() : 0;
        }
        pendingAggroOrdinal = (cur + 1) % len;
    }

    /**
     * If no selected merc is visible, the ordinals stay -1 and the UI getters keep falling back.
     */
    private void initPendingFromAnySelected(Player player) {
        MercEntity rep = findRepresentativeMercClient(player);
        if (rep != null) {
            pendingOrderOrdinal = rep.getOrderMode().ordinal();
            pendingAggroOrdinal = rep.getAggroMode().ordinal();
        }
    }

    /**
     * Checks the main hand first, so it wins when both hands hold a tablet with this id; returns
     * EMPTY when neither matches.
     */
    public static ItemStack findTabletById(Player player, UUID tabletId) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof TeamTabletItem && tabletId.equals(TeamTabletItem.getOrCreateTabletId(main))) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof TeamTabletItem && tabletId.equals(TeamTabletItem.getOrCreateTabletId(off))) {
            return off;
        }
        return ItemStack.EMPTY;
    }

    @Nullable
    private MercEntity findRepresentativeMercClient(Player player) {
        ItemStack tablet = findTabletById(player, tabletId);
        if (tablet.isEmpty()) return null;

        Set<UUID> selected = TeamTabletSelectionData.getSelectedUuids(tablet);
        if (selected.isEmpty()) return null;

        Level level = player.level();
        double r = 128.0;
        AABB box = player.getBoundingBox().inflate(r);

        List<MercEntity> mercs = level.getEntitiesOfClass(MercEntity.class, box, m -> m.isAlive() && m.isHiredBy(player));
        for (MercEntity m : mercs) {
            if (selected.contains(m.getUUID())) return m;
        }
        return null;
    }

    @Nullable
    private static MercEntity findRepresentativeMercServer(MinecraftServer server, ServerPlayer owner, Set<UUID> selected) {
        for (UUID id : selected) {
            MercEntity merc = findMercByUuidAcrossWorlds(server, id);
            if (merc != null && merc.isAlive() && merc.isHiredBy(owner)) return merc;
        }
        return null;
    }

    public static MercEntity findMercByUuidAcrossWorlds(MinecraftServer server, UUID uuid) {
        // Returns the first MercEntity with this UUID in any level; null if no level holds it.
        for (ServerLevel lvl : server.getAllLevels()) {
            Entity e = lvl.getEntity(uuid);
            if (e instanceof MercEntity m) return m;
        }
        return null;
    }

    /**
     * Dead, missing or no-longer-hired mercs are skipped silently, so a partial group still
     * changes.
     */
    private static void applyOrderModeToGroup(MinecraftServer server, ServerPlayer owner, Set<UUID> selected, MercEntity.OrderMode mode) {
        for (UUID id : selected) {
            MercEntity merc = findMercByUuidAcrossWorlds(server, id);
            if (merc == null) continue;
            if (!merc.isAlive() || !merc.isHiredBy(owner)) continue;

            merc.setOrderMode(mode);
        }
    }

    private static void applyAggroModeToGroup(MinecraftServer server, ServerPlayer owner, Set<UUID> selected, MercEntity.AggroMode mode) {
        for (UUID id : selected) {
            MercEntity merc = findMercByUuidAcrossWorlds(server, id);
            if (merc == null) continue;
            if (!merc.isAlive() || !merc.isHiredBy(owner)) continue;

            merc.setAggroMode(mode);
        }
    }

    /**
     * Upper bound, in chunks, on how far from the player a normal tablet summons.
     */
    private static final int MAX_SUMMON_CHUNKS = 7;

    private static int clampSummonRingChunks(int simDistanceChunks) {
        // For example, simulation distance 12 gives 7, 5 gives 5, and 0 or less gives 1.
        return Mth.clamp(Math.min(simDistanceChunks, MAX_SUMMON_CHUNKS), 1, MAX_SUMMON_CHUNKS);
    }

    @Nullable
    private static BlockPos findNearbyInstantSummonPos(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return null;

        int[][] offsets = new int[][]{
                {0, 0},
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };

        for (int dy : new int[]{0, 1, -1}) {
            for (int[] offset : offsets) {
                BlockPos pos = center.offset(offset[0], dy, offset[1]);
                if (!isWalkableStandPos(level, pos)) continue;
                return pos;
            }
        }
        return null;
    }

    private static boolean isWalkableStandPos(ServerLevel level, BlockPos pos) {
        // Keeps the feet more than one block above the minimum build height and more than two
        // below the maximum.
        if (pos.getY() <= level.getMinBuildHeight() + 1) return false;
        if (pos.getY() >= level.getMaxBuildHeight() - 2) return false;

        BlockPos below = pos.below();
        BlockPos above = pos.above();
        BlockState stBelow = level.getBlockState(below);
        // Needs a floor with collision, no collision at feet or head, and no fluid at either,
        // giving two blocks of clear standing room.
        if (stBelow.getCollisionShape(level, below).isEmpty()) return false;

        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return false;
        if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) return false;
        if (!level.getFluidState(pos).isEmpty()) return false;
        if (!level.getFluidState(above).isEmpty()) return false;
        return true;
    }

    /**
     * Teleports each valid selected merc next to the owner, across dimensions if needed. The moved
     * count spreads them over callOffsetForIndex's nine cells and decides whether the sound plays.
     */
    private static int callSelectedMercsToOwner(MinecraftServer server, ServerPlayer owner, Set<UUID> selected) {
        ServerLevel level = owner.serverLevel();
        int moved = 0;

        for (UUID id : selected) {
            MercEntity merc = findMercByUuidAcrossWorlds(server, id);
            if (merc == null) continue;
            if (!merc.isAlive() || !merc.isHiredBy(owner)) continue;

            // The offset index is the number moved so far, so skipped mercs leave no gaps; the
            // tenth merc wraps back to the center cell.
            BlockPos dest = owner.blockPosition();
            Vec3 offset = callOffsetForIndex(moved);
            // If no standable block is near the offset cell, the merc goes to the owner's own
            // block.
            BlockPos spot = findNearbyInstantSummonPos(level, dest.offset((int) offset.x, 0, (int) offset.z));
            if (spot == null) spot = dest;

            // Dismounts first so the merc teleports on its own.
            merc.stopRiding();
            merc.teleportTo(
                    level,
                    spot.getX() + 0.5,
                    spot.getY(),
                    spot.getZ() + 0.5,
                    Set.of(),
                    merc.getYRot(),
                    merc.getXRot()
            );
            // A dimension change replaces the entity, so continue with the copy that arrived.
            if (merc.isRemoved() && level.getEntity(id) instanceof MercEntity arrived) {
                merc = arrived;
            }
            // Clears motion, path and target, then sets FOLLOW so the merc stays with the owner
            // instead of resuming old behaviour.
            merc.setDeltaMovement(Vec3.ZERO);
            merc.getNavigation().stop();
            merc.setTarget(null);
            merc.setOrderMode(MercEntity.OrderMode.FOLLOW);
            moved++;
        }

        if (moved > 0) {
            // A null player plays the sound for everyone nearby, the owner included.
            owner.level().playSound(
                    null,
                    owner.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS,
                    0.5F,
                    1.2F
            );
        }
        return moved;
    }

    private static Vec3 callOffsetForIndex(int index) {
        // Index 0 and every multiple of 9 map to the center; 1–4 are the four sides and 5–8 the
        // diagonals.
        return switch (index % 9) {
            case 1 -> new Vec3(1.0, 0.0, 0.0);
            case 2 -> new Vec3(-1.0, 0.0, 0.0);
            case 3 -> new Vec3(0.0, 0.0, 1.0);
            case 4 -> new Vec3(0.0, 0.0, -1.0);
            case 5 -> new Vec3(1.0, 0.0, 1.0);
            case 6 -> new Vec3(1.0, 0.0, -1.0);
            case 7 -> new Vec3(-1.0, 0.0, 1.0);
            case 8 -> new Vec3(-1.0, 0.0, -1.0);
            default -> Vec3.ZERO;
        };
    }

    @Nullable
    private static BlockPos findSummonPosNearSimBorder(ServerLevel level, ServerPlayer sp, int ringMinChunks, int ringMaxChunks) {
        RandomSource rng = level.random;
        BlockPos base = sp.blockPosition();
        int baseChunkX = base.getX() >> 4;
        int baseChunkZ = base.getZ() >> 4;

        for (int attempt = 0; attempt < 40; attempt++) {
            // Picks a whole chunk count in the ring plus up to 15 extra blocks, so the radius
            // reaches into the chunk beyond the count.
            int distChunks = ringMinChunks + rng.nextInt(ringMaxChunks - ringMinChunks + 1);
            double ang = rng.nextDouble() * (Math.PI * 2.0);
            double extra = rng.nextDouble() * 15.0;
            int dxBlocks = (int) Math.round(Math.cos(ang) * (distChunks * 16 + extra));
            int dzBlocks = (int) Math.round(Math.sin(ang) * (distChunks * 16 + extra));

            int x = base.getX() + dxBlocks;
            int z = base.getZ() + dzBlocks;

            int cx = x >> 4;
            int cz = z >> 4;
            int dChunk = Math.max(Math.abs(cx - baseChunkX), Math.abs(cz - baseChunkZ));
            if (dChunk < ringMinChunks || dChunk > ringMaxChunks) continue;

            BlockPos top = getWalkableTop(level, x, z);
            if (top == null) continue;
            // Only points in loaded chunks are accepted.
            if (!level.hasChunkAt(top)) continue;

            return top;
        }
        return null;
    }

    @Nullable
    private static BlockPos getWalkableTop(ServerLevel level, int x, int z) {
        // Uses the heightmap that ignores leaves, so the spot is on the ground or another
        // motion-blocking surface. Returns null unless it has a solid floor, clear space for two
        // blocks, and room from both build limits.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos below = new BlockPos(x, y - 1, z);
        BlockPos pos = new BlockPos(x, y, z);

        if (y <= level.getMinBuildHeight() + 2) return null;
        if (y >= level.getMaxBuildHeight() - 2) return null;

        BlockState stBelow = level.getBlockState(below);
        if (stBelow.getCollisionShape(level, below).isEmpty()) return null;

        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return null;
        BlockPos pos2 = pos.above();
        if (!level.getBlockState(pos2).getCollisionShape(level, pos2).isEmpty()) return null;

        return pos;
    }

    /**
     * An australium tablet summons next to the player in their current dimension. A normal one
     * works only in the overworld and picks one spot near the simulation border. Each stored
     * record then spawns at a small random offset from the chosen base, and the return value is
     * how many loaded.
     */
    private static int summonStored(MinecraftServer server, ServerPlayer sp, TeamTabletMercStorageSavedData.TabletState st, boolean australiumTablet) {
        ServerLevel level;
        BlockPos baseSpawn;
        if (australiumTablet) {
            level = sp.serverLevel();
            baseSpawn = findNearbyInstantSummonPos(level, sp.blockPosition());
            if (baseSpawn == null) {
                baseSpawn = sp.blockPosition();
            }
        } else {
            if (sp.level().dimension() != Level.OVERWORLD) {
                sp.displayClientMessage(Component.translatable("gui.tf2_mobs.tablet.summon_only_overworld"), true);
                return 0;
            }

            level = server.getLevel(Level.OVERWORLD);
            if (level == null) return 0;

            // For example, simulation distance 10 gives ringMax 7 and ringMin 5, while distance 2
            // gives ringMax 2 and ringMin 1.
            int sim = server.getPlayerList().getSimulationDistance();
            int ringMax = clampSummonRingChunks(sim);
            int ringMin = Math.max(1, ringMax - 2);

            baseSpawn = findSummonPosNearSimBorder(level, sp, ringMin, ringMax);
            if (baseSpawn == null) {
                // When no border spot is found, the mercs appear at the player's own position.
                baseSpawn = sp.blockPosition();
            }
        }

        RandomSource rng = level.random;
        int spawned = 0;

        for (TeamTabletMercStorageSavedData.MercRecord rec : st.stored) {
            // Loads from a copy so the stored record's tag is not touched by loading.
            CompoundTag entityTag = rec.nbt.copy();

            // Australium offsets range from -1 to 1 and normal ones from -2 to 2 blocks on each
            // axis.
            int ox = australiumTablet ? (rng.nextInt(3) - 1) : (rng.nextInt(5) - 2);
            int oz = australiumTablet ? (rng.nextInt(3) - 1) : (rng.nextInt(5) - 2);

            BlockPos spawnPos;
            if (australiumTablet) {
                spawnPos = findNearbyInstantSummonPos(level, baseSpawn.offset(ox, 0, oz));
                if (spawnPos == null) spawnPos = baseSpawn;
            } else {
                spawnPos = getWalkableTop(level, baseSpawn.getX() + ox, baseSpawn.getZ() + oz);
                if (spawnPos == null) spawnPos = baseSpawn;
            }

            final BlockPos finalSpawnPos = spawnPos;
            // Builds the entity and any passengers from the tag; the callback centers each one on
            // the chosen block, facing the player's direction.
            Entity e = EntityType.loadEntityRecursive(entityTag, level, ent -> {
                ent.moveTo(finalSpawnPos.getX() + 0.5, finalSpawnPos.getY(), finalSpawnPos.getZ() + 0.5, sp.getYRot(), sp.getXRot());
                return ent;
            });

            // A record that fails to load is skipped and not counted; if none load, the caller
            // keeps the stored list.
            if (e == null) continue;

            level.addFreshEntity(e);

            if (e instanceof MercEntity merc) {
                // Resets each summoned merc to FOLLOW with no target, as calling does.
                merc.setOrderMode(MercEntity.OrderMode.FOLLOW);
                merc.setTarget(null);
            }

            spawned++;
        }

        return spawned;
    }
}
