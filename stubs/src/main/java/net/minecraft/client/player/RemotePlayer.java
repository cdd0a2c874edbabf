// Stand-in for Minecraft's RemotePlayer: only the members that the mod calls.
package net.minecraft.client.player;

public class RemotePlayer {
}
