package nl.qualero.guhs.feature.vadsrijk.karakter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/** De payloads van karakter-beheer.
 *
 *  De server bouwt het beeld ({@link KarakterScherm}) en stuurt het als tag;
 *  de client toont het en stuurt elke handeling als actie terug, die de server
 *  uitvoert. */
public final class KarakterPayloads {
    private KarakterPayloads() {}

    /** Ontvanger van het scherm op de client; standaard doet hij niets. */
    public static java.util.function.Consumer<Scherm> schermOntvanger = m -> {};

    /** Draait nadat een badge-patch ontvangen is. */
    public static Runnable badgesOntvangen = () -> {};

    static void register(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC,
                (p, c) -> schermOntvanger.accept(p));
        r.playToClient(Badges.TYPE, Badges.STREAM_CODEC,
                (p, c) -> { nl.qualero.guhs.feature.vadsrijk.karakter.Badges.ontvang(p.codes()); badgesOntvangen.run(); });
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> {
            var speler = c.player();
            // Only a server player can act; any other sender is ignored.
            if (speler instanceof net.minecraft.server.level.ServerPlayer sp) {
                KarakterScherm.doe(sp, p.actie(), p.args());
            }
        });
    }

    /** Het beeld als tag naar een speler sturen. */
    static void stuur(net.minecraft.server.level.ServerPlayer p,
                      net.minecraft.nbt.CompoundTag data) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Scherm(data));
    }

    /** Server → client: het beeld. */
    public record Scherm(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Scherm> TYPE =
                new Type<>(Guhs.id("vr_karakter_scherm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Scherm::data, Scherm::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Badge-patch: UUID → badge-code. */
    public record Badges(CompoundTag codes) implements CustomPacketPayload {
        /**
         * Carries the full map from Badges.alsTag; the client replaces its copy with it.
         */
        public static final Type<Badges> TYPE =
                new Type<>(Guhs.id("vr_karakter_badges"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Badges> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Badges::codes, Badges::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: een actie op het beeld, met argumenten. */
    public record Doe(String actie, CompoundTag args) implements CustomPacketPayload {
        public static final Type<Doe> TYPE =
                new Type<>(Guhs.id("vr_karakter_doe"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Doe::actie,
                        ByteBufCodecs.COMPOUND_TAG, Doe::args, Doe::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
