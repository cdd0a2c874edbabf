// Stand-in for Minecraft's AvatarRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** The render state of an avatar (a player or a player-like entity). */
public class AvatarRenderState extends HumanoidRenderState {
}
