// Stand-in for Minecraft's CatRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

/** What a cat is drawn from. */
public class CatRenderState extends LivingEntityRenderState {
    public net.minecraft.resources.Identifier texture;
}
