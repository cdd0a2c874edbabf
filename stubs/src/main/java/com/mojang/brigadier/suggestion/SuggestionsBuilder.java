// Stand-in for Brigadier's SuggestionsBuilder: only the members that the mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
