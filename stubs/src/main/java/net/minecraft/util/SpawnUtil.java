// Stand-in for Minecraft's SpawnUtil: only the members that the mod calls.
package net.minecraft.util;

public class SpawnUtil {
}
