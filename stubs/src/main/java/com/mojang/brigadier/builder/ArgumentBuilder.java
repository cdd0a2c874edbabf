// Stand-in for Brigadier's ArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<T, U> {
}
