// Stand-in for Minecraft's ClientAvatarEntity: only the members that the mod calls.
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}
