// Stand-in for Brigadier's CommandDispatcher: the command tree; parses a line against it and runs the command reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    /** Adds the command to the tree; a command of the same name is merged with it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a command line (without its leading slash) for the source and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments) {}

    /**
     * Matches the rest of the line against the node's children, words separated by single spaces. Nodes the
     * source may not use are invisible; a literal that matches shuts out the arguments beside it; of the
     * failures, the one that got furthest is reported.
     */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor();
        if (!reader.canRead() && node != root) {
            if (node.getCommand() != null) return new Parse<>(node.getCommand(), arguments);
            throw new CommandSyntaxException("Unknown or incomplete command", input, start);
        }
        List<CommandNode<S>> children = new ArrayList<>();
        node.getChildren().stream().filter(c -> c.isLiteral() && c.canUse(source)).forEach(children::add);
        node.getChildren().stream().filter(c -> !c.isLiteral() && c.canUse(source)).forEach(children::add);
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : children) {
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                failure = furthest(failure, e);
                continue;
            }
            if (value == null) continue;
            if (reader.canRead() && reader.peek() != ' ') {
                failure = furthest(failure, new CommandSyntaxException(
                    "Expected whitespace to end one argument, but found trailing data", input, reader.getCursor()));
            } else {
                if (reader.canRead()) reader.skip();
                Map<String, Object> next = arguments;
                if (!child.isLiteral()) {
                    next = new LinkedHashMap<>(arguments);
                    next.put(child.getName(), value);
                }
                try {
                    return parse(child, reader, source, next);
                } catch (CommandSyntaxException e) {
                    failure = furthest(failure, e);
                }
            }
            if (child.isLiteral()) break;
        }
        reader.setCursor(start);
        if (failure != null) throw failure;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
    }

    private static CommandSyntaxException furthest(CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }
}
