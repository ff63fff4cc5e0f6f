// Stand-in for Brigadier (not served): a small real command dispatcher with only the members the mod and the host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/** Holds the command tree; parses and runs a typed line, or completes its last word. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a line without its leading slash, returning the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        StringReader reader = new StringReader(input, 0);
        CommandNode<S> node = step(root, reader, args);
        while (reader.canRead()) {
            reader.setCursor(reader.getCursor() + 1);
            node = step(node, reader, args);
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        return node.command.run(new CommandContext<>(source, args));
    }

    /** Completions for the last (partial) word of a line. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // This takes the raw line and returns Suggestions at once, while Brigadier's
        // getCompletionSuggestions takes ParseResults and returns a CompletableFuture.
        Map<String, Object> args = new HashMap<>();
        StringReader reader = new StringReader(input, 0);
        CommandNode<S> node = root;
        while (reader.getRemaining().indexOf(' ') >= 0) {
            node = step(node, reader, args);
            if (!reader.canRead()) return new Suggestions(java.util.List.of());
            reader.setCursor(reader.getCursor() + 1);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
        for (CommandNode<S> child : node.children.values()) {
            if (child.type == null && child.name.startsWith(builder.getRemaining())) builder.suggest(child.name);
            if (child.suggestions != null) child.suggestions.getSuggestions(new CommandContext<>(source, args), builder).join();
        }
        return builder.build();
    }

    /** Matches one word (or argument) against the node's children; literals match exactly. */
    private CommandNode<S> step(CommandNode<S> node, StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Returns the first child that parses, while Brigadier parses every child and keeps the
        // best result.
        for (CommandNode<S> child : node.children.values()) {
            reader.setCursor(start);
            try {
                if (child.type == null) {
                    if (!reader.readUnquotedString().equals(child.name)) continue;
                } else {
                    args.put(child.name, child.type.parse(reader));
                }
                if (!reader.canRead() || reader.peek() == ' ') return child;
                error = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        reader.setCursor(start);
        if (error != null) throw error;
        throw new CommandSyntaxException(node.children.isEmpty() ? "Incorrect argument for command"
                : "Unknown or incomplete command", start);
    }
}
