// Stand-in for Brigadier's SuggestionsBuilder: collects suggestions for the text from start on.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(start, input.length(), text));
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        result.add(new Suggestion(start, input.length(), Integer.toString(value)));
        return this;
    }

    public SuggestionsBuilder createOffset(int offset) {
        return new SuggestionsBuilder(input, offset);
    }

    public SuggestionsBuilder restart() {
        return createOffset(start);
    }

    public Suggestions build() {
        // Suggestions keep the order in which they were added, and duplicates remain, whereas
        // Brigadier's build sorts them ignoring case and drops duplicates.
        return new Suggestions(List.copyOf(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
