// Stand-in for Minecraft's HumanoidRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** The render state of a humanoid (two arms, two legs, a head). */
public class HumanoidRenderState extends LivingEntityRenderState {
}
