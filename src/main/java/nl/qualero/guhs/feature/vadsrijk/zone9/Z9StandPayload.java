/*
 * Carries the zone 9 state from server to client as two ints, which Z9Stand fills and sends and
 * Z9Stand.Client stores.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/** De z9-stand voor de client: slotbits met extra vlaggen, en 32 strookjesbits. */
public record Z9StandPayload(
        int slots,
        int strookjes
) implements CustomPacketPayload {

    /**
     * The client needs this id to pick the codec.
     */
    public static final Type<Z9StandPayload> TYPE = new Type<>(Guhs.id("vr_z9_stand"));

    /**
     * Writes slots first and then strookjes, and reads them back in that order. Both sides must
     * keep this field order.
     */
    public static final StreamCodec<ByteBuf, Z9StandPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, Z9StandPayload::slots,
            ByteBufCodecs.INT, Z9StandPayload::strookjes,
            Z9StandPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant, so the network layer can match this payload to its
        // registered codec.
        return TYPE;
    }
}
