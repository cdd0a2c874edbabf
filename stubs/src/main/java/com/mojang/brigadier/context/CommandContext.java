// Stand-in for Brigadier's CommandContext: only the members that the mod calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
