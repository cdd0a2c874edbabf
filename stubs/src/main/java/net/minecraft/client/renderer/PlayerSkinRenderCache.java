// Stand-in for Minecraft's PlayerSkinRenderCache: only the members that the mod calls.
package net.minecraft.client.renderer;

public class PlayerSkinRenderCache {
}
