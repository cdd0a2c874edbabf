// Stand-in for Minecraft's HolderSet: only the members that the mod calls.
package net.minecraft.core;

public class HolderSet {
}
