// Stand-in for Brigadier's DoubleArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
