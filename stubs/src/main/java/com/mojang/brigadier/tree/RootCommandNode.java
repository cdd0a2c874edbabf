// Stand-in for Brigadier's RootCommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<T> {
}
