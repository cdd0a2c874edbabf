// Stand-in for Minecraft's SpriteSet: only the members that the mod calls.
package net.minecraft.client.particle;

public class SpriteSet {
}
