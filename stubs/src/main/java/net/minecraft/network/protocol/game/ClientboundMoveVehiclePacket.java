// Stand-in for Minecraft's ClientboundMoveVehiclePacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

/** Tells the rider's client where its vehicle is. */
public class ClientboundMoveVehiclePacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.world.phys.Vec3 position;
    private final float yRot;
    private final float xRot;

    public ClientboundMoveVehiclePacket(net.minecraft.world.phys.Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public static ClientboundMoveVehiclePacket fromEntity(net.minecraft.world.entity.Entity entity) {
        return new ClientboundMoveVehiclePacket(entity.position(), entity.getYRot(), entity.getXRot());
    }

    public net.minecraft.world.phys.Vec3 position() { return position; }
}
