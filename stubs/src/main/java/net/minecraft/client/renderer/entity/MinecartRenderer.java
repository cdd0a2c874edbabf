// Stand-in for Minecraft's MinecartRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class MinecartRenderer {
}
