// Stand-in for Minecraft's PlayerItemInHandLayer: only the members that the mod calls.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer {
}
