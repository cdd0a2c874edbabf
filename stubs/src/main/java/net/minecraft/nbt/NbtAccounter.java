// Stand-in for Minecraft's NbtAccounter: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
