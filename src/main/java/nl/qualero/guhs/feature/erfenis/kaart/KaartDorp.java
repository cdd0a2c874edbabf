/*
 * A village pin ready to be drawn on the server map, sent to clients by write and rebuilt by read.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Eén pin op de server-kaart: een dorp, klaar voor weergave. */
public record KaartDorp(
    java.util.UUID id,
    String naam,
    String eigenaar,
    boolean npc,
    int cx, int cz,
    int hoeve,
    int punten,
    int kleur,
    boolean nieuw)
 {

    /**
     * read must take the fields in this exact order and encoding. Names are capped at 64
     * characters, and hoeve travels as one signed byte, so it round-trips only within -128..127.
     */
    void write(final FriendlyByteBuf buf)
    {
        buf.writeUUID(this.id);
        buf.writeUtf(this.naam, 64);
        buf.writeUtf(this.eigenaar, 64);
        buf.writeBoolean(this.npc);
        buf.writeVarInt(this.cx);
        buf.writeVarInt(this.cz);
        buf.writeByte(this.hoeve);
        buf.writeVarInt(this.punten);
        buf.writeInt(this.kleur);
        buf.writeBoolean(this.nieuw);
    }

    static KaartDorp read(final FriendlyByteBuf buf)
    {
        return new KaartDorp(buf.readUUID(), buf.readUtf(64), buf.readUtf(64), buf.readBoolean(),
            buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readInt(),
            buf.readBoolean());
    }
}
