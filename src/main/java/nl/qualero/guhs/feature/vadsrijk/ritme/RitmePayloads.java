package nl.qualero.guhs.feature.vadsrijk.ritme;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** De server-naar-client payloads van het Uritme. */
public final class RitmePayloads {
    /** Afhandeling van {@link Forceer} aan de ontvangende kant; standaard doet hij niets. */
    public static volatile Consumer<Forceer> forceer = v -> {};

    private RitmePayloads() {}

    static void register(PayloadRegistrar r) {
        // The field is read on each packet, so replacing the handler later still takes effect.
        r.playToClient(Forceer.TYPE, Forceer.STREAM_CODEC, (v, c) -> forceer.accept(v));
    }

    /** Zet bij de client nacht|dag|auto of weer:&lt;soort&gt;. */
    public record Forceer(String wat) implements CustomPacketPayload {
        public static final Type<Forceer> TYPE = new Type<>(Guhs.id("vr_uritme_forceer"));
        /**
         * The payload is a single UTF-8 string.
         */
        public static final StreamCodec<ByteBuf, Forceer> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Forceer::new, Forceer::wat);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
