// Stand-in for Brigadier's Suggestion: one proposed text for a part of the input.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, int end, String text) {
    public String getText() {
        return text;
    }

    /** The input with this suggestion put in its place. */
    public String apply(String input) {
        return input.substring(0, start) + text + input.substring(Math.min(end, input.length()));
    }
}
