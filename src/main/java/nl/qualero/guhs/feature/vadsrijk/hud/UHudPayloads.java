/*
 * Defines the hud's network packets and their codecs, and connects each packet type to a handler
 * at registration. Packets that go to the client (Party, EmoteSpeel, OpenBewerker) are passed to
 * static receiver fields, which do nothing until client code assigns them. Packets that go to the
 * server (Doel, EmoteVraag) act on the sending ServerPlayer through PartyFrames and Emotes.
 * Frame's hand-written codec must read its fields in exactly the order it writes them, because
 * nothing in the buffer marks where one field ends and the next begins.
 */
package nl.qualero.guhs.feature.vadsrijk.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** De pakketten voor de hud: party-frames, emotes en de bewerker. */
public final class UHudPayloads {
    /** Waarden voor {@link Frame#staat()}. */
    public static final int STAAT_OK = 0, STAAT_FLAUW = 1, STAAT_OFFLINE = 2;

    /** Door de client gezet; standaard doen ontvangen pakketten niets. */
    public static Consumer<Party> partyOntvanger = x -> {};
    /**
     * The handlers in register read these fields each time a packet arrives rather than capturing
     * them at registration, so client code may assign them after register has run.
     */
    public static Consumer<EmoteSpeel> emoteOntvanger = x -> {};
    public static Runnable bewerkerOntvanger = () -> {};

    private UHudPayloads() {}

    /**
     * Each TYPE id must be registered exactly once, with the direction its handler expects.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Party.TYPE, Party.STREAM_CODEC, (p, c) -> partyOntvanger.accept(p));
        r.playToClient(EmoteSpeel.TYPE, EmoteSpeel.STREAM_CODEC, (p, c) -> emoteOntvanger.accept(p));
        r.playToClient(OpenBewerker.TYPE, OpenBewerker.STREAM_CODEC, (p, c) -> bewerkerOntvanger.run());
        // Packets whose sender is not a ServerPlayer are ignored. The UUID goes to
        // PartyFrames.kies as it was sent.
        r.playToServer(Doel.TYPE, Doel.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) PartyFrames.kies(sp, p.lid());
        });
        r.playToServer(EmoteVraag.TYPE, EmoteVraag.STREAM_CODEC, (p, c) -> {
            if (!(c.player() instanceof ServerPlayer sp)) return;
            var e = Emote.van(p.emote());
            // Any name Emote.van does not know, including "stop" or an empty string, stops the
            // current emote instead of failing. This is how the client asks for a stop without a
            // separate packet.
            if (e == null) Emotes.stop(sp);
            else Emotes.speel(sp, e, true);
        });
    }

    /** Eén party-lid zoals de hud het toont. */
    public record Frame(UUID id, String naam, String klasse, String spec, int level,
                        float vads, float max, List<Integer> buffs,
                        String dim, float x, float y, float z, int staat, boolean leider) {
        /**
         * writeUtf with a limit throws if a string is longer than that limit, and readUtf rejects
         * longer input, so a name over 32 characters cannot be sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Frame> STREAM_CODEC = StreamCodec.ofMember(
                (f, b) -> {
                    UUIDUtil.STREAM_CODEC.encode(b, f.id());
                    b.writeUtf(f.naam(), 32);
                    b.writeUtf(f.klasse(), 64);
                    b.writeUtf(f.spec(), 128);
                    b.writeVarInt(f.level());
                    b.writeFloat(f.vads());
                    b.writeFloat(f.max());
                    // Hoogstens 16 buffs, net als het lezen; anders raakt de rest van het bericht verschoven.
                    int aantal = Math.min(16, f.buffs().size());
                    b.writeVarInt(aantal);
                    // Each buff id is sent as one byte and read back signed, so only ids 0 to 127
                    // arrive unchanged; 130 would arrive as -126.
                    for (int i = 0; i < aantal; i++) b.writeByte(f.buffs().get(i));
                    // De dimensie van het lid.
                    b.writeUtf(f.dim(), 128);
                    b.writeFloat(f.x());
                    b.writeFloat(f.y());
                    b.writeFloat(f.z());
                    // The STAAT_ values 0 to 2 fit in the single byte used for the status.
                    b.writeByte(f.staat());
                    b.writeBoolean(f.leider());
                },
                b -> {
                    UUID id = UUIDUtil.STREAM_CODEC.decode(b);
                    String naam = b.readUtf(32);
                    String klasse = b.readUtf(64);
                    String spec = b.readUtf(128);
                    int level = b.readVarInt();
                    float vads = b.readFloat();
                    float max = b.readFloat();
                    // The count is capped at 16 here as well, matching the writer.
                    int n = Math.min(16, b.readVarInt());
                    var buffs = new ArrayList<Integer>(n);
                    for (int i = 0; i < n; i++) buffs.add((int) b.readByte());
                    String dim = b.readUtf(128);
                    float x = b.readFloat(), y = b.readFloat(), z = b.readFloat();
                    // The last two reads happen inside the constructor call. Java evaluates
                    // arguments left to right, so staat is still read before leider, in the same
                    // order they are written.
                    return new Frame(id, naam, klasse, spec, level, vads, max, buffs,
                            dim, x, y, z, b.readByte(), b.readBoolean());
                });
    }

    /** De party-frames; {@code nep} voor de nep-party. */
    public record Party(List<Frame> leden, boolean nep) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Party> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_u_hud_party"));
        /**
         * ByteBufCodecs.list(8) checks the element count in both directions, so a party of more
         * than 8 frames fails to encode or decode. The nep flag follows the list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Party> STREAM_CODEC = StreamCodec.composite(
                Frame.STREAM_CODEC.apply(ByteBufCodecs.list(8)), Party::leden,
                ByteBufCodecs.BOOL, Party::nep, Party::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Het gekozen party-lid, van client naar server. */
    public record Doel(UUID lid) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Doel> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_u_hud_doel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Doel> STREAM_CODEC =
                StreamCodec.composite(UUIDUtil.STREAM_CODEC, Doel::lid, Doel::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Een emote die de client wil spelen; een onbekende naam (zoals "stop") stopt de huidige. */
    public record EmoteVraag(String emote) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EmoteVraag> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_u_hud_emote_vraag"));
        /**
         * Emote names are limited to 32 characters, the same limit EmoteSpeel uses.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EmoteVraag> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(32), EmoteVraag::emote, EmoteVraag::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Een emote die een entity speelt, met hoe ver hij al is ({@code verstreken}). */
    public record EmoteSpeel(int entity, String emote, int verstreken) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EmoteSpeel> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_u_hud_emote"));
        /**
         * entity is the network entity id, sent as a var-int, followed by the emote name and
         * verstreken.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EmoteSpeel> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EmoteSpeel::entity,
                ByteBufCodecs.stringUtf8(32), EmoteSpeel::emote,
                ByteBufCodecs.VAR_INT, EmoteSpeel::verstreken, EmoteSpeel::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Open het raam van de hud-bewerker. */
    public record OpenBewerker() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenBewerker> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_u_hud_bewerker"));
        /**
         * The unit codec writes no bytes and always decodes to this one shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenBewerker> STREAM_CODEC =
                StreamCodec.unit(new OpenBewerker());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
