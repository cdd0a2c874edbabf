package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdrukken;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;

/**
 * De verbinding tussen een gereedschap en zijn venster — twee pakketjes.
 *
 * <p>De <b>Doe</b>-oproep (server) draagt een instelling of een handeling:
 * welk gereedschap, welke sleutel, welke waarde, welke tekst. <b>Data</b>
 * (cliënt) draagt een mededeling terug: een opening, een stand om te tonen,
 * of het einde van een vastlegging.
 */
public final class GereedschapPayloads {

    /** Server → cliënt: één mededeling. */
    public record Data(String soort, CompoundTag data) implements CustomPacketPayload {

        public static final Type<Data> TYPE =
                new Type<>(Guhs.id("bouwhulp_gereedschap"));

        /**
         * The codec caps the kind at 16 characters and the tag is sent whole. A longer kind cannot
         * be encoded or decoded.
         */
        public static final StreamCodec<FriendlyByteBuf, Data> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(16), Data::soort,
                        ByteBufCodecs.COMPOUND_TAG, Data::data,
                        Data::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cliënt → server: één oproep — een instelling of een opdracht. */
    public record Doe(String soort, String gereedschap, String key, int waarde,
                      String tekst) implements CustomPacketPayload {

        public static final Type<Doe> TYPE =
                new Type<>(Guhs.id("bouwhulp_doe"));

        /**
         * The string caps are 16 for the kind, 32 for the tool and the key, and 64 for the text.
         * The value travels as a VAR_INT, so small numbers take fewer bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, Doe> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(16), Doe::soort,
                        ByteBufCodecs.stringUtf8(32), Doe::gereedschap,
                        ByteBufCodecs.stringUtf8(32), Doe::key,
                        ByteBufCodecs.VAR_INT, Doe::waarde,
                        ByteBufCodecs.stringUtf8(64), Doe::tekst,
                        Doe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Doe d, IPayloadContext context) {
            // Only a server player is served; a call without one is dropped.
            if (!(context.player() instanceof ServerPlayer p)) {
                return;
            }
            switch (d.soort) {
                case "optie" -> {
                    Gereedschap g = Gereedschap.van(d.gereedschap);
                    BouwNiveau n = niveauInHand(p, g);
                    Opties.zet(g, p, n, d.key, d.waarde, d.tekst);
                    // Het venster krijgt de stand terug, zodat de knop direct
                    // de nieuwe waarde toont.
                    CompoundTag t = Opties.schrijf(g, p, n, null, -1);
                    stuur(p, "instel", t);
                    // A shape-wand setting also changes the wand view, so that view is refreshed
                    // along with the settings window.
                    if (g == Gereedschap.VORMSTAF) {
                        stuurStaf(p);
                    }
                }
                case "staf" -> stuurStaf(p);
                // De waarde draagt twee getallen: de hoge bits en de laagste byte.
                case "vastleg" -> VastlegDienst.doe(p, d.waarde >> 8,
                        d.waarde & 0xFF, d.tekst);
                // Same packing as above: 2562 (0x0A02) gives 10 and 2.
                case "bureau" -> Blauwdrukken.doeBureau(p, d.waarde >> 8,
                        d.waarde & 0xFF, d.tekst);
                // An unknown kind is ignored without a reply.
                default -> { }
            }
        }
    }

    /**
     * De ontvanger aan de cliëntkant. Een variabele, geen aanroep: de cliënt
     * zet hier zijn eigen verwerking in; op de server doet hij niets.
     */
    public static volatile Consumer<Data> ontvang = d -> { };

    /**
     * The client handler reads the field on every packet, so a receiver set after registration
     * still takes effect.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Data.TYPE, Data.STREAM_CODEC,
                (d, c) -> ontvang.accept(d));
        registrar.playToServer(Doe.TYPE, Doe.STREAM_CODEC, Doe::handle);
    }

    // Verzendingen

    public static void stuur(ServerPlayer p, String soort, CompoundTag t) {
        PacketDistributor.sendToPlayer(p, new Data(soort, t));
    }

    /** Het venster van een gereedschap openen. */
    public static void openInstellingen(ServerPlayer p, Gereedschap g,
                                        BouwNiveau n) {
        CompoundTag t = Opties.schrijf(g, p, n, null, -1);
        // Both an opening and a plain refresh are sent as "instel"; only this flag tells the
        // window to open.
        t.putBoolean("Open", true);
        stuur(p, "instel", t);
    }

    /** De staf: de opties plus de bewaarde instelling. */
    public static void stuurStaf(ServerPlayer p) {
        BouwNiveau n = niveauInHand(p, Gereedschap.VORMSTAF);
        CompoundTag t = Opties.schrijf(Gereedschap.VORMSTAF, p, n, null, -1);
        // The stored setting goes out as a copy, so the packet does not share the player's stored
        // tag.
        t.put("Instelling", Opties.van(p, Gereedschap.VORMSTAF).copy());
        stuur(p, "staf", t);
    }

    /** Meldt de cliënt dat het vastleggen klaar is. */
    public static void sluitVastleg(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Klaar", true);
        stuur(p, "vastleg", t);
    }

    /** Het bouwniveau van het gereedschap in de hand. */
    public static BouwNiveau niveauInHand(ServerPlayer p, Gereedschap g) {
        // The main hand is checked before the offhand, and the first matching tool decides the
        // level.
        for (ItemStack s : new ItemStack[] {p.getMainHandItem(), p.getOffhandItem()}) {
            if (s.getItem() instanceof GereedschapItem gi && gi.soort == g) {
                return GereedschapItem.niveau(p.level(), s);
            }
        }
        // This fallback applies when the tool is not in either hand, for example when the call
        // comes from the bench window.
        return BouwNiveau.HANDWERK;
    }

    private GereedschapPayloads() { }
}
