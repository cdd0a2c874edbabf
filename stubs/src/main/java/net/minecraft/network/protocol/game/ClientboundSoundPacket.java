// Stand-in for Minecraft's ClientboundSoundPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
