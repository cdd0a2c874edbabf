// Stand-in for Minecraft's UUIDUtil: only the members that the mod calls.
package net.minecraft.core;

public class UUIDUtil {
}
