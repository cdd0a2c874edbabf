// Stand-in for Minecraft's ClientboundStopSoundPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
