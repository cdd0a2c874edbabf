// Stand-in for Minecraft's AvatarRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
}
