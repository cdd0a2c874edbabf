// Stand-in for Minecraft's ClientboundHurtAnimationPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundHurtAnimationPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;

    /**
     * Keeps no hurt direction, unlike Minecraft's packet.
     */
    public ClientboundHurtAnimationPacket(net.minecraft.world.entity.LivingEntity entity) {
        this.id = entity.getId();
    }

    public int id() { return id; }
}
