// Stand-in for Minecraft's EntityAttachment: only the members that the mod calls.
package net.minecraft.world.entity;

public class EntityAttachment {
}
