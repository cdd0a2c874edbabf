// Stand-in for Brigadier's CommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

public class CommandNode<T> {
}
