// Stand-in for Minecraft's BlockTags: only the members that the mod calls.
package net.minecraft.tags;

public class BlockTags {
}
