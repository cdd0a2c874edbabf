// Stand-in for Minecraft's EntityDimensions: only the members that the mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
