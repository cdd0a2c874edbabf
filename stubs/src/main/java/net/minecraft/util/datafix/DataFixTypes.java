// Stand-in for Minecraft's DataFixTypes: only the members that the mod calls.
package net.minecraft.util.datafix;

public class DataFixTypes {
}
