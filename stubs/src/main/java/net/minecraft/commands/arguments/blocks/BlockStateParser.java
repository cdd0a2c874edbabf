// Stand-in for Minecraft's BlockStateParser: only the members that the mod calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
