// Stand-in for Minecraft's BlockPlaceContext: only the members that the mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
