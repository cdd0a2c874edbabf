// Stand-in for Minecraft's DataComponentGetter: only the members that the mod calls.
package net.minecraft.core.component;

public interface DataComponentGetter {
}
