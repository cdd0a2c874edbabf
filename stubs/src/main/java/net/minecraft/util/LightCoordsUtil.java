// Stand-in for Minecraft's LightCoordsUtil: only the members that the mod calls.
package net.minecraft.util;

public class LightCoordsUtil {
}
