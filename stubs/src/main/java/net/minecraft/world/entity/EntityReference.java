// Stand-in for Minecraft's EntityReference: only the members that the mod calls.
package net.minecraft.world.entity;

public class EntityReference<T> {
}
