package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/**
 * Netwerkpakketten van de lijnen: de client meldt de stand van zijn rit aan de
 * server.
 */
public final class LijnPayloads {

    private LijnPayloads() {}

    public static void register(final net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
        r.playToServer(Stuur.TYPE, Stuur.STREAM_CODEC, (m, c) -> {
            if (!(c.player() instanceof net.minecraft.server.level.ServerPlayer p)) return;
            // Alleen voor de lijn waar de speler op zit, en alleen met eindige waarden.
            if (p.getVehicle() instanceof LijnEntity e && e.getId() == m.id()
                    && Float.isFinite(m.s()) && Float.isFinite(m.lat())
                    && Float.isFinite(m.v()) && Float.isFinite(m.hup())) {
                // A rejected report is dropped silently. The client sees the outcome only through
                // the synced data.
                e.meld(p, m.gen(), m.s(), m.lat(), m.v(), m.hup());
            }
        });
    }

    /** Stuurt een standmelding naar de server. */
    static void stuur(final int id, final int gen, final float s, final float lat, final float v, final float hup) {
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new Stuur(id, gen, s, lat, v, hup));
    }

    /** Client → server: de stand {s, lat, v, hup} van lijn {@code id} in
     *  generatie {@code gen}. */
    public record Stuur(int id, int gen, float s, float lat, float v, float hup) implements CustomPacketPayload {
        /**
         * Client and server must register the same id.
         */
        public static final Type<Stuur> TYPE = new Type<>(Guhs.id("vr_z8_lijn"));
        public static final StreamCodec<ByteBuf, Stuur> STREAM_CODEC = new StreamCodec<>() {
            @Override public Stuur decode(final ByteBuf b) {
                // The field order must match encode: two var-ints, then four floats.
                return new Stuur(ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
            }

            @Override public void encode(final ByteBuf b, final Stuur p) {
                ByteBufCodecs.VAR_INT.encode(b, p.id());
                ByteBufCodecs.VAR_INT.encode(b, p.gen());
                b.writeFloat(p.s());
                b.writeFloat(p.lat());
                b.writeFloat(p.v());
                b.writeFloat(p.hup());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}
