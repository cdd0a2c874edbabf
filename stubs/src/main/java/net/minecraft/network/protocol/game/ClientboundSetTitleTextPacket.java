// Stand-in for Minecraft's ClientboundSetTitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.network.chat.Component text;

    public ClientboundSetTitleTextPacket(net.minecraft.network.chat.Component text) {
        this.text = text;
    }

    public net.minecraft.network.chat.Component text() { return text; }
}
