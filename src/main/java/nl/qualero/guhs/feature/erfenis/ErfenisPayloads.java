package nl.qualero.guhs.feature.erfenis;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De berichten tussen het overzicht van de Erfenis en de server: de stand van een plot, de vraag
 * om een eigen erfenis, meldingen, het pension, en wat de speler in het overzicht doet.
 */
public final class ErfenisPayloads {

    private ErfenisPayloads() {}

    /** Wat de client met een bericht doet; de server laat ze leeg, de client zet ze in zijn init. */
    public static volatile Consumer<Sync> syncOntvanger = s -> {};
    public static volatile Consumer<Vraag> vraagOntvanger = v -> {};
    public static volatile Consumer<Melding> meldingOntvanger = m -> {};
    public static volatile Consumer<PensionData> pensionOntvanger = p -> {};

    /** De stand van een plot, met de klok van de server, en of het overzicht open moet. */
    public record Sync(CompoundTag base, long serverNu, boolean eigen, boolean open, boolean snel)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE = new CustomPacketPayload.Type<>(Guhs.id("erfenis_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Sync::base,
                ByteBufCodecs.VAR_LONG, Sync::serverNu,
                ByteBufCodecs.BOOL, Sync::eigen,
                ByteBufCodecs.BOOL, Sync::open,
                ByteBufCodecs.BOOL, Sync::snel,
                Sync::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Wie nog geen plot heeft, krijgt de vraag of hij zijn erfenis wil. */
    public record Vraag() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Vraag> TYPE = new CustomPacketPayload.Type<>(Guhs.id("erfenis_vraag"));
        public static final StreamCodec<FriendlyByteBuf, Vraag> STREAM_CODEC = StreamCodec.unit(new Vraag());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Een melding: een vertaalsleutel met argumenten, goed of fout. Een argument is een
     * taalsleutel, een letterlijke tekst, of een hele tekst als component-JSON achter {@link #JSON}.
     */
    public record Melding(String key, List<String> args, boolean goed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Melding> TYPE = new CustomPacketPayload.Type<>(Guhs.id("erfenis_melding"));
        public static final StreamCodec<FriendlyByteBuf, Melding> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Melding::key,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Melding::args,
                ByteBufCodecs.BOOL, Melding::goed,
                Melding::new);

        /** Het begin van een argument dat een hele tekst is. */
        public static final String JSON = "\u0001json:";

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Een hele tekst als argument; de client lost de sleutels erin op in zijn eigen taal. */
        public static String tekst(Component tekst, @Nullable HolderLookup.Provider registries) {
            var json = ComponentSerialization.CODEC.encodeStart(
                    registries == null ? JsonOps.INSTANCE : registries.createSerializationContext(JsonOps.INSTANCE),
                    tekst).getOrThrow();
            return JSON + json;
        }

        /** Leest een hele tekst terug; {@code null} voor een gewoon argument of een kapotte tekst. */
        @Nullable
        public static Component leesTekst(String arg, @Nullable HolderLookup.Provider registries) {
            if (arg == null || !arg.startsWith(JSON)) return null;
            try {
                var json = JsonParser.parseString(arg.substring(JSON.length()));
                return ComponentSerialization.CODEC.parse(
                        registries == null ? JsonOps.INSTANCE : registries.createSerializationContext(JsonOps.INSTANCE),
                        json).result().orElse(null);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** De gegevens voor het pensionvenster. */
    public record PensionData(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PensionData> TYPE = new CustomPacketPayload.Type<>(Guhs.id("erfenis_pension"));
        public static final StreamCodec<FriendlyByteBuf, PensionData> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, PensionData::data, PensionData::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wat de speler doet. {@code soort} kiest de actie (zie {@code Erfenis.actie}); de rest zijn
     * de waarden die de actie nodig heeft: een id, een plek, een tweede plek of onderdeel, een
     * draaiing en een tekst.
     */
    public record Actie(int soort, int id, int x, int z, int x2, int z2, int rot, String tekst)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Actie> TYPE = new CustomPacketPayload.Type<>(Guhs.id("erfenis_actie"));
        public static final StreamCodec<FriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.of(
                (buf, a) -> {
                    buf.writeVarInt(a.soort());
                    buf.writeVarInt(a.id());
                    buf.writeVarInt(a.x());
                    buf.writeVarInt(a.z());
                    buf.writeVarInt(a.x2());
                    buf.writeVarInt(a.z2());
                    buf.writeVarInt(a.rot());
                    buf.writeUtf(a.tekst());
                },
                buf -> new Actie(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf()));

        /** Een actie met alleen een soort. */
        public static Actie simpel(int soort) {
            return new Actie(soort, 0, 0, 0, 0, 0, 0, "");
        }

        /** Een actie op iets met een id, zoals een gebouw. */
        public static Actie op(int soort, int id) {
            return new Actie(soort, id, 0, 0, 0, 0, 0, "");
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (p, c) -> syncOntvanger.accept(p));
        registrar.playToClient(Vraag.TYPE, Vraag.STREAM_CODEC, (p, c) -> vraagOntvanger.accept(p));
        registrar.playToClient(Melding.TYPE, Melding.STREAM_CODEC, (p, c) -> meldingOntvanger.accept(p));
        registrar.playToClient(PensionData.TYPE, PensionData.STREAM_CODEC, (p, c) -> pensionOntvanger.accept(p));
        registrar.playToServer(Actie.TYPE, Actie.STREAM_CODEC, ErfenisPayloads::actie);
    }

    private static void actie(Actie a, IPayloadContext context) {
        // Only a server player acts; Erfenis checks ownership and place again.
        if (context.player() instanceof ServerPlayer p) Erfenis.actie(p, a);
    }
}
