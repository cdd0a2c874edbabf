// Stand-in for Minecraft's RenderPipelines: only the members that the mod calls.
package net.minecraft.client.renderer;

public class RenderPipelines {
}
