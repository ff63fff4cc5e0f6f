// Stand-in for Brigadier (not served): a small real command dispatcher with only the members the mod and the host call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/** A node of the command tree: a literal word (type null) or a typed argument, with its children. */
public class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> type;
    public final SuggestionProvider<S> suggestions;
    public Command<S> command;
    public final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    public String getName() { return name; }

    public void addChild(CommandNode<S> child) {
        CommandNode<S> have = children.get(child.name);
        if (have == null) {
            children.put(child.name, child);
            return;
        }
        if (child.command != null) have.command = child.command;
        for (CommandNode<S> grandchild : child.children.values()) have.addChild(grandchild);
    }
}
