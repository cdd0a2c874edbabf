// Stand-in for Brigadier's BoolArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
