// Stand-in for Minecraft's EntityAttachments: only the members that the mod calls.
package net.minecraft.world.entity;

public class EntityAttachments {
}
