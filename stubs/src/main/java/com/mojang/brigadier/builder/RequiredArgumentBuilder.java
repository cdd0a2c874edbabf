// Stand-in for Brigadier's RequiredArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
