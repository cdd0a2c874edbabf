// Stand-in for Minecraft's Tool: only the members that the mod calls.
package net.minecraft.world.item.component;

public class Tool {
}
