/*
 * Defines the party feature's five network payloads and wires each one to its codec and handler.
 * Staat carries the party state as an NBT compound plus an open flag, and Uitnodiging carries the
 * inviter's name; both go from server to client and are passed to replaceable static consumers.
 * Vraag, Actie and NepStand go from client to server and are sent on to PartyDienst or NepSpelers,
 * but only when the packet context holds a ServerPlayer. PartyRegistry.payloads calls register
 * with the registrar.
 */
package nl.qualero.guhs.feature.vadsrijk.party;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;

/**
 * Netwerklaag voor Vadsrijk-party + party-vraag.
 */
public final class PartyPayloads {

    /** Client-hooks: ontvangen de binnenkomende party-pakketten. */
    public static java.util.function.Consumer<Staat> staatOntvanger = s -> {};
    /**
     * Both hooks default to no-ops so a packet that arrives before client code installs a receiver
     * is dropped quietly. The handlers read these fields each time a packet arrives, so a consumer
     * assigned after register still takes effect.
     */
    public static java.util.function.Consumer<Uitnodiging> uitnodigingOntvanger = u -> {};

    private PartyPayloads() {}

    /** Party-stand van de server naar de client, met de `open`-vlag. */
    public record Staat(CompoundTag data, boolean open) implements CustomPacketPayload {
        public static final Type<Staat> TYPE = new Type<>(Guhs.id("vr_party_staat"));
        /**
         * StreamCodec.composite writes and reads the fields in the listed order: the compound tag
         * first, then the boolean. Reordering them changes the wire format on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG, Staat::data,
                        ByteBufCodecs.BOOL, Staat::open,
                        Staat::new);
        @Override public Type<Staat> type() { return TYPE; }
    }

    /**
     * De server stuurt een uitnodiging; `van` = wie uitnodigt.
     */
    public record Uitnodiging(String van) implements CustomPacketPayload {
        public static final Type<Uitnodiging> TYPE = new Type<>(Guhs.id("vr_party_uitnodiging"));
        /**
         * The inviter name is bounded to 32 UTF-8 characters by the codec, so longer names cannot
         * be sent in this payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Uitnodiging> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(32), Uitnodiging::van,
                        Uitnodiging::new);
        @Override public Type<Uitnodiging> type() { return TYPE; }
    }

    /**
     * Client-to-server request carrying only an open flag, which the handler passes straight to
     * PartyDienst.stuur.
     */
    public record Vraag(boolean open) implements CustomPacketPayload {
        public static final Type<Vraag> TYPE = new Type<>(Guhs.id("vr_party_vraag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Vraag> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, Vraag::open, Vraag::new);
        @Override public Type<Vraag> type() { return TYPE; }
    }

    static void register(PayloadRegistrar r) {
        // Client-bound handlers ignore the context and forward only the decoded payload to the
        // current hook.
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC,
                (p, c) -> staatOntvanger.accept(p));
        r.playToClient(Uitnodiging.TYPE, Uitnodiging.STREAM_CODEC,
                (p, c) -> uitnodigingOntvanger.accept(p));

        // The pattern match skips the call when the context player is not a ServerPlayer, so the
        // server-side services only ever receive a server player.
        r.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) PartyDienst.stuur(sp, p.open());
        });

        // Alle party-acties gaan via {@link PartyDienst#actie}.
        r.playToServer(Actie.TYPE, Actie.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp)
                PartyDienst.actie(sp, p.actie(), p.arg());
        });

        // Nep-spelers per speler aan/uit.
        r.playToServer(NepStand.TYPE, NepStand.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp)
                nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.zetStand(sp, p.aan());
        });
    }

    /**
     * Party-actie van de client: soort + argument.
     */
    public record Actie(String actie, String arg) implements CustomPacketPayload {
        public static final Type<Actie> TYPE = new Type<>(Guhs.id("vr_party_actie"));
        /**
         * The action name is capped at 32 characters and its argument at 64; both strings go
         * unchanged to PartyDienst.actie, which decides what they mean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(32), Actie::actie,
                        ByteBufCodecs.stringUtf8(64), Actie::arg,
                        Actie::new);
        @Override public Type<Actie> type() { return TYPE; }
    }

    /** Speler → server: nep-spelers voor mijzelf aan/uit. */
    public record NepStand(boolean aan) implements CustomPacketPayload {
        public static final Type<NepStand> TYPE = new Type<>(Guhs.id("vr_party_nepstand"));
        /**
         * One boolean decides whether fake players are on for the sending player alone, as opposed
         * to the server-wide setting.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NepStand> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, NepStand::aan, NepStand::new);
        @Override public Type<NepStand> type() { return TYPE; }
    }
}
