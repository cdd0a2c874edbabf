// Stand-in for Minecraft's ChestBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
