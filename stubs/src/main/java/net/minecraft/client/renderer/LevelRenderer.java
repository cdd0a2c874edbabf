// Stand-in for Minecraft's LevelRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
