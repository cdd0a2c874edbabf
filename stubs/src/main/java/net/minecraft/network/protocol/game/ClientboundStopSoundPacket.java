// Stand-in for Minecraft's ClientboundStopSoundPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

/** Tells a client to stop a sound (or all sounds of a source when the name is null). */
public class ClientboundStopSoundPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.resources.Identifier name;
    private final net.minecraft.sounds.SoundSource source;

    public ClientboundStopSoundPacket(net.minecraft.resources.Identifier name, net.minecraft.sounds.SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public net.minecraft.resources.Identifier getName() { return name; }

    public net.minecraft.sounds.SoundSource getSource() { return source; }
}
