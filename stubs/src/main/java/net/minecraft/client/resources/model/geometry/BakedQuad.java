// Stand-in for Minecraft's BakedQuad: only the members that the mod calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
