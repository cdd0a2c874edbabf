// Stand-in for Minecraft's BlockPosArgument: only the members that the mod calls.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
