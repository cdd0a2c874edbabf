// Stand-in for Minecraft's LivingEntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
