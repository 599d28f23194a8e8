// Stand-in for the host API net.minecraft.commands.arguments.EntityArgument, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSingleEntity(ctx.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = read(reader);
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw CommandSyntaxException.create(reader, playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        if (playersOnly && selector.includesEntities()) {
            reader.setCursor(start);
            throw CommandSyntaxException.create(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }

    private static EntitySelector read(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw CommandSyntaxException.create(reader, "Invalid name or UUID");
        if (reader.peek() != '@') {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String token = reader.getString().substring(start, reader.getCursor());
            // Names longer than 16 characters are accepted here; Minecraft rejects them with the
            // same error.
            if (token.isEmpty()) throw CommandSyntaxException.create(reader, "Invalid name or UUID");
            try {
                return new EntitySelector(EntitySelector.Kind.UUID, null, UUID.fromString(token), e -> true, 1, false);
            } catch (IllegalArgumentException notUuid) {
                return new EntitySelector(EntitySelector.Kind.NAME, token, null, e -> true, 1, false);
            }
        }
        reader.skip();
        if (!reader.canRead()) throw CommandSyntaxException.create(reader, "Missing selector type");
        char c = reader.read();
        EntitySelector.Kind kind = switch (c) {
            case 's' -> EntitySelector.Kind.SELF;
            case 'p' -> EntitySelector.Kind.NEAREST_PLAYER;
            case 'a' -> EntitySelector.Kind.ALL_PLAYERS;
            case 'r' -> EntitySelector.Kind.RANDOM_PLAYER;
            case 'e' -> EntitySelector.Kind.ALL_ENTITIES;
            default -> { reader.setCursor(reader.getCursor() - 1); throw CommandSyntaxException.create(reader, "Unknown selector type '" + c + "'"); }
        };
        int limit = kind == EntitySelector.Kind.ALL_PLAYERS || kind == EntitySelector.Kind.ALL_ENTITIES ? Integer.MAX_VALUE : 1;
        boolean nearest = kind == EntitySelector.Kind.NEAREST_PLAYER;
        boolean typedPlayers = false;
        Predicate<Entity> filter = e -> true;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                // Only type, name, limit and sort are known here, and repeats are accepted;
                // Minecraft has many more options and rejects a repeated limit or sort.
                String key = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                boolean negate = reader.canRead() && reader.peek() == '!';
                if (negate) reader.skip();
                int valueStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                String value = reader.getString().substring(valueStart, reader.getCursor()).trim();
                Predicate<Entity> p;
                switch (key) {
                    case "type" -> {
                        // A leading # is dropped and the rest matched as one type id; Minecraft
                        // treats it as an entity type tag.
                        ResourceLocation id = ResourceLocation.tryParse(value.startsWith("#") ? value.substring(1) : value);
                        if (id == null) throw CommandSyntaxException.create(reader, "Unknown entity type '" + value + "'");
                        typedPlayers = !negate && id.equals(ResourceLocation.withDefaultNamespace("player"));
                        p = e -> id.equals(EntityType.getKey(e.getType()));
                    }
                    case "name" -> p = e -> e.getName().getString().equals(value);
                    case "limit" -> {
                        // Zero or negative limits are accepted here; Minecraft requires at least
                        // 1.
                        try { limit = Integer.parseInt(value); } catch (NumberFormatException ex) { throw CommandSyntaxException.create(reader, "Invalid integer '" + value + "'"); }
                        p = e -> true;
                    }
                    // Any value but nearest just clears nearest ordering; Minecraft also handles
                    // furthest, random and arbitrary, and rejects unknown names.
                    case "sort" -> { nearest = value.equals("nearest"); p = e -> true; }
                    default -> throw CommandSyntaxException.create(reader, "Unknown option '" + key + "'");
                }
                Predicate<Entity> q = negate ? p.negate() : p;
                filter = filter.and(q);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        EntitySelector.Kind effective = kind == EntitySelector.Kind.ALL_ENTITIES && typedPlayers ? EntitySelector.Kind.ALL_PLAYERS : kind;
        return new EntitySelector(effective, null, null, filter, limit, nearest);
    }
}
