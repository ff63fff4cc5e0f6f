// Stand-in for Brigadier (not served): a small real command dispatcher with only the members the mod and the host call.
package com.mojang.brigadier.exceptions;

/** Bad input: a message and where in the line it was found. */
public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message, int cursor) {
        super(message);
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }
}
