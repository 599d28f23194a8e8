/*
 * Assigns, stores and resolves the TF2 team of entities, and decides whether two entities are
 * allies. A team is kept in the TEAM_DATA attachment. A MercEntity also gets the team id as its
 * faction id, and that faction id is what gets read back. An entity with no team of its own takes
 * its owner's team, with the owner found through OwnableEntity or through owner methods looked up
 * reflectively and cached per class. getTeam memoizes each entity's result for one game tick, so
 * both setters drop that entity's entry right after writing. Player teams are also written to
 * persistent NBT so readPersistedPlayerTeam can recover them.
 */
package com.pelmerio.tf2_mobs.common.team;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.jetbrains.annotations.Nullable;

public final class Tf2Teams {
    private Tf2Teams() {
    }

    public static final ResourceLocation TEAM_DATA_KEY = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "tf2_team");

    /**
     * Serializable per-entity team store; copyOnDeath carries it to the new player entity on
     * respawn.
     */
    public static final AttachmentType<Tf2TeamHolder> TEAM_DATA =
            AttachmentType.serializable(Tf2TeamHolder::new).copyOnDeath().build();

    /**
     * Void-context capability sharing the attachment's key; when an entity exposes it,
     * getTeamOptional prefers it over the attachment.
     */
    public static final EntityCapability<ITf2TeamHolder, Void> TEAM_CAP =
            EntityCapability.createVoid(TEAM_DATA_KEY, ITf2TeamHolder.class);

    /**
     * Never empty for a non-null entity, because getData creates the attachment on first access
     * when no capability is found.
     */
    public static Optional<ITf2TeamHolder> getTeamOptional(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        ITf2TeamHolder cap = entity.getCapability(TEAM_CAP);
        if (cap != null) return Optional.of(cap);
        return Optional.of(entity.getData(TEAM_DATA));
    }

    /**
     * A null team becomes NONE, and a merc also gets the team's id as its faction id. The
     * tick-cache entry is dropped so getTeam sees the new team within the same tick, and a
     * player's team is persisted. On the server the combat helper is then refreshed and the change
     * goes through Tf2TeamSync.
     */
    public static void setTeam(LivingEntity entity, Tf2Team team) {
        if (entity == null) return;
        Tf2Team safeTeam = team == null ? Tf2Team.NONE : team;

        if (entity instanceof MercEntity merc) {
            merc.setFactionId(safeTeam.id);
        }

        entity.getData(TEAM_DATA).setTeam(safeTeam);
        TEAM_TICK_CACHE.remove(entity);

        if (entity instanceof Player player) {
            persistPlayerTeam(player, safeTeam);
        }

        if (!entity.level().isClientSide) {
            Tf2TeamCombatHelper.ensureTeamCombatGoal(entity);
            Tf2TeamCombatHelper.refreshTargetState(entity);
            Tf2TeamSync.syncToTrackingAndSelf(entity);
        }
    }

    /**
     * Same as setTeam except that a player's team is not persisted and Tf2TeamSync is not called.
     */
    public static void setTeamLocal(LivingEntity entity, Tf2Team team) {
        if (entity == null) return;
        Tf2Team safeTeam = team == null ? Tf2Team.NONE : team;

        if (entity instanceof MercEntity merc) {
            merc.setFactionId(safeTeam.id);
        }

        entity.getData(TEAM_DATA).setTeam(safeTeam);
        TEAM_TICK_CACHE.remove(entity);

        if (!entity.level().isClientSide) {
            Tf2TeamCombatHelper.ensureTeamCombatGoal(entity);
            Tf2TeamCombatHelper.refreshTargetState(entity);
        }
    }

    /**
     * Resolution order: a merc's faction id decides outright; otherwise a living entity's own
     * non-NONE team; otherwise its owner's team through getTeam, which can chain through several
     * owners. Example: a tamed mob whose own team is NONE and whose owner is a player on a team
     * returns that player's team.
     */
    private static Tf2Team computeTeam(Entity entity) {
        if (entity == null) return Tf2Team.NONE;

        if (entity instanceof MercEntity merc) {
            return Tf2Team.fromId(merc.getFactionId());
        }

        if (entity instanceof LivingEntity living) {
            Tf2Team direct = living.getData(TEAM_DATA).getTeam();
            if (direct != Tf2Team.NONE) return direct;

            Entity owner = getDirectOwner(living);
            // The self check keeps an entity that reports itself as its owner from recursing into
            // its own lookup.
            if (owner != null && owner != living) {
                return getTeam(owner);
            }
        }

        return Tf2Team.NONE;
    }

    /**
     * Tries OwnableEntity first, taking the loaded owner and then, on the server only, the stored
     * owner UUID resolved in the level. If both fail or point back at the entity, it falls through
     * to the reflective lookup, which also covers classes that are not OwnableEntity.
     */
    @Nullable
    static Entity getDirectOwner(LivingEntity living) {
        if (living instanceof OwnableEntity ownable) {
            Entity owner = ownable.getOwner();
            if (owner != null && owner != living) return owner;

            if (!living.level().isClientSide && living.level() instanceof ServerLevel serverLevel) {
                UUID ownerId = ownable.getOwnerUUID();
                if (ownerId != null) {
                    Entity resolved = serverLevel.getEntity(ownerId);
                    if (resolved != null && resolved != living) return resolved;
                }
            }
        }

        return getDirectOwnerReflective(living);
    }

    /**
     * Uses isTame, getOwner and getOwnerUUID methods found by name on the entity's class. A class
     * whose isTame returns false or fails has no owner. UUID resolution runs only on the server
     * and checks players before other entities; null when nothing resolves.
     */
    @Nullable
    private static Entity getDirectOwnerReflective(LivingEntity living) {
        // computeIfAbsent builds each class's method set once, even a set with no methods, so
        // later calls skip the reflective search.
        OwnerReflectAccess access = OWNER_REFLECT_CACHE.computeIfAbsent(living.getClass(), Tf2Teams::buildOwnerReflectAccess);
        if (!access.hasAnyOwnerAccess()) return null;

        if (access.isTame() != null && !invokeBoolean(living, access.isTame())) {
            return null;
        }

        Entity owner = invokeOwnerEntity(living, access.getOwner());
        if (owner != null && owner != living) return owner;

        UUID ownerUuid = invokeOwnerUuid(living, access.getOwnerUUID());
        if (ownerUuid == null) return null;
        if (living.level().isClientSide || !(living.level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        Player player = serverLevel.getPlayerByUUID(ownerUuid);
        if (player != null && player != living) return player;

        Entity resolved = serverLevel.getEntity(ownerUuid);
        if (resolved != null && resolved != living) return resolved;

        return null;
    }

    /**
     * A null slot means that method was not found with an acceptable return type.
     */
    private static OwnerReflectAccess buildOwnerReflectAccess(Class<?> type) {
        Method isTame = findNoArgMethod(type, "isTame", boolean.class, Boolean.class);
        Method getOwner = findNoArgMethod(type, "getOwner", Entity.class);
        Method getOwnerUUID = findNoArgMethod(type, "getOwnerUUID", UUID.class);
        return new OwnerReflectAccess(isTame, getOwner, getOwnerUUID);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and any lookup failure yields
     * null. A return type is accepted when assignable to one of the given types, so a getOwner
     * declared to return LivingEntity still matches Entity.
     */
    @Nullable
    private static Method findNoArgMethod(Class<?> type, String name, Class<?>... acceptedReturnTypes) {
        try {
            Method method = type.getMethod(name);
            if (method.getParameterCount() != 0) return null;

            Class<?> returnType = method.getReturnType();
            for (Class<?> accepted : acceptedReturnTypes) {
                if (accepted.isAssignableFrom(returnType)) return method;
                // isAssignableFrom does not relate a primitive to its wrapper, so boolean and
                // Boolean are matched by hand.
                if (accepted == boolean.class && returnType == Boolean.class) return method;
                if (accepted == Boolean.class && returnType == boolean.class) return method;
            }
            return null;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * A null or non-Boolean result, or any exception, counts as false.
     */
    private static boolean invokeBoolean(LivingEntity living, Method method) {
        try {
            Object value = method.invoke(living);
            return value instanceof Boolean result && result;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null when the method is absent, throws, or returns something that is not an Entity.
     */
    @Nullable
    private static Entity invokeOwnerEntity(LivingEntity living, @Nullable Method method) {
        if (method == null) return null;
        try {
            Object value = method.invoke(living);
            return value instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Null when the method is absent, throws, or returns something that is not a UUID.
     */
    @Nullable
    private static UUID invokeOwnerUuid(LivingEntity living, @Nullable Method method) {
        if (method == null) return null;
        try {
            Object value = method.invoke(living);
            return value instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * NONE is never allied with anything, not even another NONE entity. Example: two entities on
     * the same team give true, while two entities with no team give false.
     */
    public static boolean areAllies(Entity first, Entity second) {
        Tf2Team firstTeam = getTeam(first);
        Tf2Team secondTeam = getTeam(second);
        return firstTeam != Tf2Team.NONE && firstTeam == secondTeam;
    }

    /**
     * One entry per entity class, shared across threads.
     */
    private static final ConcurrentHashMap<Class<?>, OwnerReflectAccess> OWNER_REFLECT_CACHE = new ConcurrentHashMap<>();

    private record OwnerReflectAccess(@Nullable Method isTame, @Nullable Method getOwner, @Nullable Method getOwnerUUID) {
        /**
         * An isTame method alone is not enough to find an owner.
         */
        boolean hasAnyOwnerAccess() {
            return getOwner != null || getOwnerUUID != null;
        }
    }

    /**
     * Reads only the entity's own team, with no owner fallback and no tick cache.
     */
    static Tf2Team getDirectTeamNoFallback(LivingEntity living) {
        if (living instanceof MercEntity merc) {
            return Tf2Team.fromId(merc.getFactionId());
        }
        return living.getData(TEAM_DATA).getTeam();
    }

    /**
     * Persisted layout: PERSISTED_NBT_TAG, then "tf2_mobs", then "Tf2Team" as an int team id.
     */
    private static final String PERSIST_ROOT = "tf2_mobs";
    private static final String PERSIST_TEAM = "Tf2Team";

    /**
     * Returns the value cached for the current game tick: one computed at tick 100 is reused by
     * another call at tick 100, and a call at tick 101 recomputes. setTeam drops only the changed
     * entity's entry, so a mob inheriting from that owner can report the old team until the next
     * tick. Entities without a level share the Long.MIN_VALUE tick, so their results stay cached
     * until removed.
     */
    public static Tf2Team getTeam(Entity e) {
        if (e == null) return Tf2Team.NONE;

        Level level = e.level();
        long now = level != null ? level.getGameTime() : Long.MIN_VALUE;
        TeamTickCache cache = TEAM_TICK_CACHE.get(e);
        if (cache != null && cache.tick == now) {
            return cache.team;
        }

        Tf2Team team = computeTeam(e);
        TEAM_TICK_CACHE.put(e, new TeamTickCache(now, team));
        return team;
    }

    /**
     * Same lookup as getDirectOwner.
     */
    @Nullable
    static Entity tryResolveLinkedOwner(LivingEntity living) {
        return getDirectOwner(living);
    }

    /**
     * Immutable pair of a game tick and the team computed at that tick.
     */
    private static final class TeamTickCache {
        final long tick;
        final Tf2Team team;

        TeamTickCache(long tick, Tf2Team team) {
            this.tick = tick;
            this.team = team;
        }
    }

    /**
     * Weak keys let unloaded entities be collected. The client and the integrated server both use
     * this map, so every access is synchronized.
     */
    private static final Map<Entity, TeamTickCache> TEAM_TICK_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * getCompound returns a detached empty tag when the key is missing, so both levels are put
     * back to make a first write stick. A null team is stored as NONE's id.
     */
    public static void persistPlayerTeam(Player player, Tf2Team team) {
        if (player == null) return;

        CompoundTag rootTag = player.getPersistentData();
        CompoundTag persisted = rootTag.getCompound(Player.PERSISTED_NBT_TAG);
        CompoundTag ours = persisted.getCompound(PERSIST_ROOT);

        ours.putInt(PERSIST_TEAM, team == null ? Tf2Team.NONE.id : team.id);

        persisted.put(PERSIST_ROOT, ours);
        rootTag.put(Player.PERSISTED_NBT_TAG, persisted);
    }

    /**
     * Missing keys or wrong tag types give NONE; otherwise the stored id goes through
     * Tf2Team.fromId.
     */
    public static Tf2Team readPersistedPlayerTeam(Player player) {
        if (player == null) return Tf2Team.NONE;

        CompoundTag rootTag = player.getPersistentData();
        CompoundTag persisted = rootTag.getCompound(Player.PERSISTED_NBT_TAG);
        if (!persisted.contains(PERSIST_ROOT, Tag.TAG_COMPOUND)) return Tf2Team.NONE;

        CompoundTag ours = persisted.getCompound(PERSIST_ROOT);
        if (!ours.contains(PERSIST_TEAM, Tag.TAG_INT)) return Tf2Team.NONE;

        return Tf2Team.fromId(ours.getInt(PERSIST_TEAM));
    }
}
