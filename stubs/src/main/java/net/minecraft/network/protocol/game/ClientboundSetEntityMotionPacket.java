// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
