// Stand-in for Minecraft's NbtIo: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtIo {
}
