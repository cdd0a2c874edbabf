// Stand-in for Brigadier's LiteralArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
