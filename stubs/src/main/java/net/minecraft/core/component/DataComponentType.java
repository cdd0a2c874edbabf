// Stand-in for Minecraft's DataComponentType: only the members that the mod calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
