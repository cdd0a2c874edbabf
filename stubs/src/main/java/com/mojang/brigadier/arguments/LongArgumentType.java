// Stand-in for Brigadier's LongArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
