package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** De twee bordspel-payloads (schermdata en schermactie) in één klasse. */
public final class GezelPayloads {

    private GezelPayloads() {
    }

    /**
     * Server → speler: schermdata. De partijstand naast het bord wordt
     * server-side opgemaakt ({@link BordSpel#staat}): je krijgt alleen te zien
     * wat je mag weten.
     */
    public record Scherm(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Scherm> TYPE = new Type<>(Guhs.id("gezel_scherm"));
        public static final StreamCodec<FriendlyByteBuf, Scherm> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Scherm::data,
                Scherm::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Geeft de schermdata door aan {@link GezelPayloads#opener}. */
        public static void handle(Scherm p, IPayloadContext context) {
            // Whatever handler is currently set receives the data. The default ignores it.
            opener.accept(p);
        }
    }

    /** Handelt binnenkomende schermdata af; standaard doet hij niets. */
    public static volatile Consumer<Scherm> opener = p -> {
    };

    /**
     * Client → server: een schermactie ({@link BordSpel}-acties). {@code arg}
     * is al naargelang de actie een bot-niveau, een kolom, een vraag-index, een
     * kaart-index of ongebruikt.
     */
    public record Doe(String spel, int actie, int arg) implements CustomPacketPayload {
        public static final Type<Doe> TYPE = new Type<>(Guhs.id("gezel_doe"));
        public static final StreamCodec<FriendlyByteBuf, Doe> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), Doe::spel,
                ByteBufCodecs.VAR_INT, Doe::actie,
                ByteBufCodecs.VAR_INT, Doe::arg,
                Doe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Doe p, IPayloadContext context) {
            // Only packets with a server player are forwarded. doe checks the game, the action and
            // the argument range itself.
            if (context.player() instanceof ServerPlayer sp) {
                BordSpel.doe(sp, p.spel(), p.actie(), p.arg());
            }
        }
    }

    /** Registreert beide payloads bij de GUHS-registrar. */
    static void register(PayloadRegistrar registrar) {
        // Scherm only travels from server to client, and Doe only from client to server.
        registrar.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (payload, context) -> Scherm.handle(payload, context));
        registrar.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (payload, context) -> Doe.handle(payload, context));
    }
}
