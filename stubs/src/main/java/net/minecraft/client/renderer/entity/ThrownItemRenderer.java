// Stand-in for Minecraft's ThrownItemRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
