// Stand-in for Brigadier's StringArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
