// Stand-in for Brigadier (not served): a small real command dispatcher with only the members the mod and the host call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single word, a possibly quoted string, or the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(Kind.WORD); }

    public static StringArgumentType string() { return new StringArgumentType(Kind.STRING); }

    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String value = switch (kind) {
            case WORD -> reader.readUnquotedString();
            case STRING -> reader.readString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
        if (value.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getCursor());
        return value;
    }
}
