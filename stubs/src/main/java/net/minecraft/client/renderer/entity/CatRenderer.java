// Stand-in for Minecraft's CatRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class CatRenderer {
}
