// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run,
// with its message and, when known, the place in the typed text.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // No stack trace is recorded and suppression is off, whereas Brigadier turns both on
        // unless its command stack-trace switch is cleared.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A parse error at a place in what the reader reads. */
    public static CommandSyntaxException at(StringReader reader, int cursor, String text) {
        return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), cursor);
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
