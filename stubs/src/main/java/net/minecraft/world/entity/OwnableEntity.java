// Stand-in for Minecraft's OwnableEntity: only the members that the mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
}
