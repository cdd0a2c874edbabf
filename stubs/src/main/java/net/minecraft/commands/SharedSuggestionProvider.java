// Stand-in for Minecraft's SharedSuggestionProvider: only the members that the mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
