// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
