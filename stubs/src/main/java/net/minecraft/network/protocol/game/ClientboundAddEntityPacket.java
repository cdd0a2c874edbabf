// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Makes an entity appear on a client: its id, position and one int of data. */
public class ClientboundAddEntityPacket extends Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final int data;

    /**
     * Keeps no UUID, type, rotation or motion, which Minecraft's packet also takes from the
     * entity.
     */
    public ClientboundAddEntityPacket(Entity entity, int data, BlockPos pos) {
        this.id = entity.getId();
        this.x = pos.getX();
        this.y = pos.getY();
        this.z = pos.getZ();
        this.data = data;
    }

    public int getId() { return id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getData() { return data; }
}
