// Stand-in for Minecraft's AvatarRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T> {
}
