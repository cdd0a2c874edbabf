// Stand-in for Minecraft's ClientboundHurtAnimationPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundHurtAnimationPacket {
}
