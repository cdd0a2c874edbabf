// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public int getFadeIn() { return fadeIn; }

    public int getStay() { return stay; }

    public int getFadeOut() { return fadeOut; }
}
