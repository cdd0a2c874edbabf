// Stand-in for Minecraft's BlockItemStateProperties: only the members that the mod calls.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
