// Stand-in for Minecraft's EntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
