// Stand-in for Minecraft's IronGolemRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** The render state of an iron golem. */
public class IronGolemRenderState extends LivingEntityRenderState {
}
