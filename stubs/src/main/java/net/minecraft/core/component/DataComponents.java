// Stand-in for Minecraft's DataComponents: only the members that the mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
