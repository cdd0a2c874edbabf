// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final net.minecraft.world.phys.Vec3 movement;

    public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.Entity entity) {
        this.id = entity.getId();
        this.movement = entity.getDeltaMovement();
    }

    public int id() { return id; }

    public net.minecraft.world.phys.Vec3 movement() { return movement; }
}
