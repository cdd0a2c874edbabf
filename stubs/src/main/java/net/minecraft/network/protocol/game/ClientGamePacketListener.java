// Stand-in for Minecraft's ClientGamePacketListener: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
