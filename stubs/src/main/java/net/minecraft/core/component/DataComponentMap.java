// Stand-in for Minecraft's DataComponentMap: only the members that the mod calls.
package net.minecraft.core.component;

public class DataComponentMap {
}
