// Stand-in for Minecraft's NbtUtils: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
