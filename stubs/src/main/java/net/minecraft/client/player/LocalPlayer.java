// Stand-in for Minecraft's LocalPlayer: only the members that the mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
