// Stand-in for Minecraft's BlockTintSource: only the members that the mod calls.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
