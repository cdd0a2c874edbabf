/*
 * Defines a custom network payload with no fields, keyed by the vr_z9_aai id, whose unit codec
 * writes no bytes and decodes every message to one shared instance, so only its arrival carries
 * meaning.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

public record AaiPayload() implements CustomPacketPayload {
    public static final Type<AaiPayload> TYPE = new Type<>(Guhs.id("vr_z9_aai"));
    public static final StreamCodec<FriendlyByteBuf, AaiPayload> STREAM_CODEC = StreamCodec.unit(new AaiPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
