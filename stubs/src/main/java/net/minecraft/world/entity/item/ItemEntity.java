// Stand-in for Minecraft's ItemEntity: only the members that the mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
