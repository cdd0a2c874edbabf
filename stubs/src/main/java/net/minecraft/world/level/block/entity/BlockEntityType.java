// Stand-in for Minecraft's BlockEntityType: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
