// Stand-in for Minecraft's BlockAndTintGetter: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
