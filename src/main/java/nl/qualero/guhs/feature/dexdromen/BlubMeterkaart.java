package nl.qualero.guhs.feature.dexdromen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De meterkaart: 12 vakjes per Blubguh-soort, één voor elke 10 punten op de meter (bits 0-9) plus
 * twee gouden vakjes voor meter 0 (bit 10) en meter 100 (bit 11). Een getemde Blubguh kleurt het
 * vakje van zijn meter in.
 *
 * Opslag: één int-bitmasker per soort per speler in de quest-gegevens.
 */
public final class BlubMeterkaart {

    public static final String KEY = "guhs_blub_meterkaart_";
    public static final int PUUR = 10;
    public static final int VOL = 11;
    /** Alle 12 vakjes van een soort (10 tientallen + 2 goud). */
    public static final int RIJ = (1 << (VOL + 1)) - 1;
    /** De tientallen-vakjes alleen. */
    public static final int TIENDEN = (1 << PUUR) - 1;

    /** Het totaal aantal vakjes op de kaart. */
    public static final int VAKJES = BlubTrekking.Soort.values().length * 12;

    private BlubMeterkaart() {
    }

    /** Het vakje-bitmasker van een meter-stand: het tientalvakje + de gouden uiteindes. */
    public static int bits(int meter) {
        // Integer division truncates and the clamp keeps the box in 0-9: 47 gives 4, 100 gives 10
        // which is clamped to 9, and any negative meter lands in box 0.
        int m = Math.max(0, Math.min(9, meter / 10));
        int b = 1 << m;                         // het tientalvakje
        // Only the exact ends get gold. 0 gives 1 | 1024, 100 gives 512 | 2048, and 99 gives only
        // 512.
        if (meter == 0) b |= 1 << PUUR;         // 0: gouden vakje
        else if (meter == 100) b |= 1 << (PUUR + 1); // 100: gouden vakje
        return b;
    }

    /** Het rij-masker van deze speler voor deze soort (12 bits: 10 tientallen + 2 goud). */
    public static int rij(ServerPlayer p, BlubTrekking.Soort soort) {
        // A missing key reads as 0, an empty row. Locale.ROOT keeps the key the same under every
        // system locale.
        return GuhQuests.saved(p).getIntOr(KEY + soort.name().toLowerCase(Locale.ROOT), 0);
    }

    /** Alle rijen als maskers, in BlubTrekking.Soort-volgorde. */
    public static int[] kaart(ServerPlayer p) {
        BlubTrekking.Soort[] soorten = BlubTrekking.Soort.values();
        int[] rijen = new int[soorten.length];
        for (int i = 0; i < soorten.length; i++) rijen[i] = rij(p, soorten[i]);
        return rijen;
    }

    /** Hoeveel vakjes er van die kaart al gevuld zijn. */
    public static int gevuld(int[] kaart) {
        int n = 0;
        // Masking with RIJ keeps any stored bits above bit 11 out of the count.
        for (int rij : kaart) n += Integer.bitCount(rij & RIJ);
        return n;
    }

    /**
     * Kleur het vakje voor deze Blubguh in. Doet niets — en geeft false — als het vakje al gevuld
     * was. Een volle tientallen-rij of een gouden vakje geeft een advancement.
     */
    public static boolean vul(ServerPlayer p, BlubGuhEntity blub) {
        BlubTrekking.Soort soort = blub.waarden().soort();
        int oud = rij(p, soort);
        int nieuw = oud | bits(blub.meter());
        // An already filled box changes nothing, so there is no message, sound, advancement or
        // sync.
        if (nieuw == oud) return false;

        // The mask must be saved before the message below is built, because the count in it
        // rereads the saved map and should include the new box.
        GuhQuests.saved(p).putInt(KEY + soort.name().toLowerCase(Locale.ROOT), nieuw);

        // This is true only when a gold bit was newly set by this fill, not when one was already
        // present.
        boolean goudVers = (nieuw & ~oud & (3 << PUUR)) != 0;
        p.sendOverlayMessage(Component.translatable(
                        goudVers ? "gui.guhs.meterkaart.nieuw_goud" : "gui.guhs.meterkaart.nieuw",
                        gevuld(kaart(p)), VAKJES)
                .withStyle(goudVers ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS,
                1.0F, goudVers ? 1.5F : 1.2F);

        // This tests the whole row, not just the new bits. It therefore runs again on every later
        // fill of a row that is already full.
        if ((nieuw & TIENDEN) == TIENDEN) GuhAdvancements.grant(p, "blub_meterkaart_rij");
        // This fires on every new fill once either gold box of this soort is set.
        if ((nieuw & (3 << PUUR)) != 0) GuhAdvancements.grant(p, "blub_meterkaart_goud");

        // The sync comes after the save, so the client receives the updated mask.
        sync(p);
        return true;
    }

    /** Stuurt de kaart naar de client. */
    public static void sync(ServerPlayer p) {
        int[] kaart = kaart(p);
        List<Integer> rijen = new ArrayList<>();
        // The codec encodes a List of VarInts, so the ints are boxed here.
        for (int rij : kaart) rijen.add(rij);
        ModNetworking.sendTo(p, new Kaart(rijen));
    }

    // ── kaart-SYNC (server → client) ───────────────────────────────────────────

    /** De kaart aan de clientkant — gevuld door {@link Kaart}. */
    public static final class Client {
        /**
         * The handler replaces the whole array and never edits it in place, so volatile is enough
         * for readers on another thread to see a complete map.
         */
        public static volatile int[] kaart = new int[BlubTrekking.Soort.values().length];

        private Client() {
        }
    }

    /** Server → client: de rij-maskers. */
    public record Kaart(List<Integer> rijen) implements CustomPacketPayload {
        public static final Type<Kaart> TYPE = new Type<>(Guhs.id("blub_meterkaart"));
        public static final StreamCodec<FriendlyByteBuf, Kaart> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Kaart::rijen, Kaart::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Kaart p, IPayloadContext context) {
            int[] kaart = new int[BlubTrekking.Soort.values().length];
            // The array is sized by the local Soort count. Extra entries in the payload are
            // ignored, and entries the payload lacks stay 0.
            for (int i = 0; i < kaart.length && i < p.rijen().size(); i++) kaart[i] = p.rijen().get(i);
            Client.kaart = kaart;
        }
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Kaart.TYPE, Kaart.STREAM_CODEC, Kaart::handle);
    }
}
