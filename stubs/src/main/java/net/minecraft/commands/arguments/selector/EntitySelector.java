// Stand-in for the host API net.minecraft.commands.arguments.selector.EntitySelector, written from the mod's calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));

    public enum Kind { SELF, NEAREST_PLAYER, ALL_PLAYERS, RANDOM_PLAYER, ALL_ENTITIES, NAME, UUID }

    private final Kind kind;
    private final String name;
    private final UUID uuid;
    private final Predicate<Entity> filter;
    private final int limit;
    private final boolean nearestFirst;

    public EntitySelector(Kind kind, String name, UUID uuid, Predicate<Entity> filter, int limit, boolean nearestFirst) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.filter = filter;
        this.limit = limit;
        this.nearestFirst = nearestFirst;
    }

    public int getMaxResults() { return limit; }
    public boolean includesEntities() { return kind == Kind.ALL_ENTITIES || kind == Kind.UUID; }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        if (kind == Kind.SELF) {
            Entity e = source.getEntity();
            if (e != null && filter.test(e)) out.add(e);
            return out;
        }
        boolean playersOnly = kind != Kind.ALL_ENTITIES && kind != Kind.UUID;
        // Only the source's level is searched; Minecraft looks at every level's players, and at
        // every level's entities unless the selector is limited to one world.
        for (Entity e : source.getLevel().getAllEntities()) {
            if (!e.isAlive() || playersOnly && !(e instanceof ServerPlayer)) continue;
            if (kind == Kind.NAME && !e.getName().getString().equals(name)) continue;
            if (kind == Kind.UUID && !e.getUUID().equals(uuid)) continue;
            if (filter.test(e)) out.add(e);
        }
        Vec3 at = source.getPosition();
        if (nearestFirst) out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        if (kind == Kind.RANDOM_PLAYER) java.util.Collections.shuffle(out);
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> list = findEntities(source);
        if (list.isEmpty()) throw NO_ENTITIES_FOUND.create();
        if (list.size() > 1) throw ERROR_NOT_SINGLE_ENTITY.create();
        return list.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> list = findEntities(source);
        // More than one match also gives the not-found error; Minecraft reports too many players
        // instead.
        if (list.size() != 1 || !(list.get(0) instanceof ServerPlayer p)) throw NO_PLAYERS_FOUND.create();
        return p;
    }
}
