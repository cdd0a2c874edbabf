// Stand-in for Minecraft's SlimeRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** The render state of a slime: its size and how squashed it is. */
public class SlimeRenderState extends LivingEntityRenderState {
    public float squish;
    public int size = 1;
}
