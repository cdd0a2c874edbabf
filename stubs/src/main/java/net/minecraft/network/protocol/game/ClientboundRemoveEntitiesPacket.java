// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/** Tells a client to forget the given entities. */
public class ClientboundRemoveEntitiesPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public IntList getEntityIds() { return entityIds; }
}
