// Stand-in for Minecraft's ClientboundSetEntityDataPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;

public class ClientboundSetEntityDataPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final List<SynchedEntityData.DataValue<?>> packedItems;

    public ClientboundSetEntityDataPacket(int id, List<? extends SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = List.copyOf(packedItems);
    }

    public int id() { return id; }

    public List<SynchedEntityData.DataValue<?>> packedItems() { return packedItems; }
}
