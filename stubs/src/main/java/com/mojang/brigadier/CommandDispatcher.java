// Stand-in for the host API com.mojang.brigadier.CommandDispatcher, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new HashMap<>(), true);
        return parsed.command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {}

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, boolean first)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null && node != root) return new Parsed<>(node.getCommand(), args);
            throw CommandSyntaxException.create(reader, "Unknown or incomplete command, see below for error");
        }
        if (!first) {
            if (reader.peek() != ' ') throw CommandSyntaxException.create(reader, "Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        // Children are tried in stored order, and the first whose whole remaining parse succeeds
        // wins. Brigadier instead tries only the literal that matches the next word, when one
        // exists, and otherwise keeps the best of all the parses. If no child succeeds, the error
        // that reached furthest is thrown.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.create(reader, "Expected whitespace to end one argument, but found trailing data");
                return parse(child, reader, source, childArgs, false);
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) error = e;
            }
        }
        reader.setCursor(start);
        throw error != null ? error : CommandSyntaxException.create(reader, "Unknown or incomplete command, see below for error");
    }
}
