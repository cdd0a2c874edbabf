// Stand-in for Minecraft's VillagerRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** The render state of a villager. */
public class VillagerRenderState extends LivingEntityRenderState {
}
