// Stand-in for Minecraft's BaseContainerBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
