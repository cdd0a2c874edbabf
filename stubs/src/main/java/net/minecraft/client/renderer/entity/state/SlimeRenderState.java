// Stand-in for Minecraft's SlimeRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

public class SlimeRenderState {
}
