// Stand-in for Minecraft's NbtOps: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtOps {
}
