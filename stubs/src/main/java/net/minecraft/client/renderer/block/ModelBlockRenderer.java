// Stand-in for Minecraft's ModelBlockRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
