// Stand-in for Brigadier's Suggestions: only the members that the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
