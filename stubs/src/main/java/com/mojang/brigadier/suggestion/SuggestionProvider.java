// Stand-in for Brigadier's SuggestionProvider: only the members that the mod calls.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<T> {
}
