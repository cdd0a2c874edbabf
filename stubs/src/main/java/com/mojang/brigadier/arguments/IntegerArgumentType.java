// Stand-in for Brigadier's IntegerArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
