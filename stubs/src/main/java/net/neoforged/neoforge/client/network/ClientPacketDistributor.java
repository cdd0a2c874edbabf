// Stand-in for NeoForge's ClientPacketDistributor: only the members that the mod calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {

    /** Where a payload for the server goes: dropped by default; a client joined to its server (StandInClient) hands it on. */
    public static volatile java.util.function.Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> delivery = m -> { };

    /**
     * Sends to delivery in order, not over a connection as NeoForge does.
     */
    public static void sendToServer(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload,
                                    net.minecraft.network.protocol.common.custom.CustomPacketPayload... more) {
        delivery.accept(payload);
        for (net.minecraft.network.protocol.common.custom.CustomPacketPayload m : more) delivery.accept(m);
    }
}
