// Stand-in for Brigadier's Suggestions: the proposed texts for the place being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> out = new LinkedHashSet<>();
        for (Suggestions s : all) out.addAll(s.suggestions);
        List<Suggestion> list = new ArrayList<>(out);
        // Each suggestion keeps its own start and end, whereas Brigadier's merge widens them all
        // to one shared range.
        list.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(list);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    @Override
    public String toString() {
        return suggestions.stream().map(Suggestion::text).toList().toString();
    }
}
