// Stand-in for Minecraft's ClientboundMoveVehiclePacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundMoveVehiclePacket {
}
