// Stand-in for Minecraft's AbstractClientPlayer: only the members that the mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
