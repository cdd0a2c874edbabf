// Stand-in for Minecraft's Frustum: only the members that the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
