// Stand-in for Minecraft's ToolMaterial: only the members that the mod calls.
package net.minecraft.world.item;

public class ToolMaterial {
}
