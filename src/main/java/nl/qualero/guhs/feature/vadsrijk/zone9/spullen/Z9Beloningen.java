package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingData;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * Beloningen in de Zone 9 van het Vadsrijk: kleren, sier en titels.
 *
 * <p>Een verdiende titel wordt vastgelegd en blijft daarna, ook als de voorwaarde niet meer geldt.</p>
 */
public final class Z9Beloningen {

    /**
     * Sier per sprookje, met aantallen. Wordt eenmalig per bron thuisgestuurd.
     */
    public static final Map<String, Map<String, Integer>> SIER = new LinkedHashMap<>();
    static {
        SIER.put("toren", Map.of("staarttouw", 8));
        SIER.put("doorn", Map.of("kussen", 2));
        var bigguhs = new LinkedHashMap<String, Integer>();
        for (String land : List.of("wafelmuur", "peperkoekmuur", "kaasmuur")) bigguhs.put(land, 32);
        SIER.put("bigguhs", bigguhs);
        SIER.put("oma", Map.of("groepsfoto", 1));
        var blubs = new LinkedHashMap<String, Integer>();
        blubs.put("handspiegeltje", 1);
        for (String doek : Z9Sier.HANDDOEKJES) blubs.put(doek, 1);
        SIER.put("blubs", blubs);
        SIER.put("guheizer", Map.of("eerste_sok", 1));
        SIER.put("repel", Map.of("gouden_draad", 16));
    }

    private Z9Beloningen() {}

    public static final String VERTELLER = "vr_z9_verteller";
    public static final String LEZER = "vr_z9_lezer";
    public static final String UITSLAPER = "vr_z9_uitslaper";
    public static final String BIGGUH = "vr_z9_vierde_bigguh";
    public static final String BENDE = "vr_z9_vrolijke_bende";

    /** Registreert de Zone 9-titels en de beloning bij het sluiten van een slot. */
    static void registreer() {
        titel(VERTELLER, ChatFormatting.GOLD, "minecraft:writable_book");
        titel(LEZER, ChatFormatting.YELLOW, "minecraft:paper");
        titel(UITSLAPER, ChatFormatting.LIGHT_PURPLE, "guhs:vr_z9_sier_kussen");
        titel(BIGGUH, ChatFormatting.GOLD, "guhs:vr_z9_sier_wafelmuur");
        titel(BENDE, ChatFormatting.GREEN, "minecraft:cookie");
        // The callback receives the slot index, and SPROOKJES maps it to the tale name that beloon
        // expects.
        Z9Stand.BIJ_SLOT.add((p, slot) -> beloon(p, Z9Ids.SPROOKJES.get(slot)));
    }

    private static void titel(String id, ChatFormatting kleur, String icoon) {
        Titels.registreer(new Titels.Titel(id, "gui.guhs.titels.naam." + id, kleur, icoon, p -> heeftTitel(p, id)));
    }

    // De voorwaarde van elke titel.
    private static final Map<String, Predicate<ServerPlayer>> TITELS = new LinkedHashMap<>();
    static {
        TITELS.put(VERTELLER, Z9Stand::alle);
        TITELS.put(LEZER, p -> Z9Stand.strookjes(p) == 32);
        TITELS.put(UITSLAPER, p -> Z9Stand.slot(p, "doorn"));
        TITELS.put(BIGGUH, p -> Z9Stand.slot(p, "bigguhs"));
        TITELS.put(BENDE, p -> Z9Stand.slot(p, "guhbin"));
    }

    /** Of de speler deze titel verdiend heeft. */
    public static boolean heeftTitel(ServerPlayer p, String id) {
        // A stored flag is checked first, so a title once recorded holds even after its condition
        // fails. Only ids present in TITELS may be passed, because an unknown id makes TITELS.get
        // return null.
        return KledingData.deel(p, "z9titels").getBooleanOr(id, false) || TITELS.get(id).test(p);
    }

    /** Beloning voor een gesloten sprookje: hoofddeksel, kleren en sier. */
    static void beloon(ServerPlayer p, String tale) {
        // Het hoofddeksel van dit sprookje.
        Z9Kleren.HOOFD.forEach((naam, t) -> {
            if (t.equals(tale)) Z9Kleren.hoofd(p, naam);
        });
        // De kledingstukken van dit sprookje.
        Z9Kleren.STUKKEN.values().forEach(s -> {
            if (s.sprookje().equals(tale)) Z9Kleren.ontgrendel(p, s.id(), true);
        });
        // De sier, eenmalig per sprookje.
        sier(p, "slot:" + tale, SIER.get(tale));
    }

    /**
     * Stuurt de sier thuis via de post, eenmalig per bron. Geeft terug of er iets verstuurd is.
     */
    public static boolean sier(ServerPlayer p, String bron, @Nullable Map<String, Integer> wat) {
        // Returns false without marking when the tale has no SIER entry. A source is marked and
        // saved before anything is posted, so a source whose stacks were all skipped stays marked
        // and is never tried again.
        if (wat == null || KledingData.deel(p, "z9sier").getBooleanOr(bron, false)) return false;
        KledingData.deel(p, "z9sier").putBoolean(bron, true);
        KledingData.bewaard(p);
        var lijst = Component.empty();
        int n = 0;
        for (var e : wat.entrySet()) {
            var stapel = Z9Sier.stapel(e.getKey(), e.getValue());
            if (stapel.isEmpty() || !ThuisWaren.mag(stapel)) continue;
            Component naam = stapel.getHoverName();
            Post.stuur(p, stapel);
            // The comma goes before every item except the first, giving "a, b, c".
            if (n++ > 0) lijst.append(", ");
            // An amount of 1 shows only the name; 32 wafelmuur uses the "aantal" key with 32 and
            // the name.
            lijst.append(e.getValue() == 1
                ? naam
                : Component.translatable("vadsrijk.z9spullen.sier.aantal", e.getValue(), naam));
        }
        if (n > 0) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z9spullen.sier.thuis", lijst)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return n > 0;
    }

    /** Actie "id" of "id:aantal": stuurt losse sier, aantal 1 tot 64. */
    static void actie(ServerPlayer p, @Nullable String arg) {
        if (arg == null || arg.isEmpty()) return;
        var delen = arg.split(":");
        int n = 1;
        // The amount is clamped, so "id:500" gives 64 and "id:0" gives 1; a non-number keeps 1.
        // Parts after the second are ignored.
        try { n = delen.length > 1 ? Math.clamp(Integer.parseInt(delen[1]), 1, 64) : 1; } catch (NumberFormatException ignored) {}
        // The source is "los:" plus the id, so each loose item is sent once per player, whatever
        // amount a later call asks for.
        if (Z9Sier.ids().contains(delen[0])) sier(p, "los:" + delen[0], Map.of(delen[0], n));
    }

    /**
     * Loopt alle gesloten slots na en legt verdiende titels vast.
     */
    public static void check(ServerPlayer p) {
        var st = Z9Stand.van(p);
        // Players without closed slots or strips are skipped entirely.
        if (st.slots() == 0 && st.strookjes() == 0) return;
        // Bit i of slots means tale SPROOKJES.get(i) is closed; only 13 bits are read. Re-running
        // relies on ontgrendel and sier refusing what was already given.
        for (int i = 0; i < 13; i++) {
            if ((st.slots() >> i & 1) != 0) beloon(p, Z9Ids.SPROOKJES.get(i));
        }
        TITELS.forEach((id, test) -> {
            // Eenmaal verdiend blijft een titel bewaard.
            if (!KledingData.deel(p, "z9titels").getBooleanOr(id, false) && test.test(p)) {
                KledingData.deel(p, "z9titels").putBoolean(id, true);
                KledingData.bewaard(p);
            }
        });
    }

    /** Ontgrendelt alle hoofddeksels en kleren zonder melding. */
    static void alles(ServerPlayer p) {
        // Hats go straight to Kledingkast with no message; rug pieces are skipped by ontgrendel.
        Z9Kleren.HOOFD.keySet().forEach(n -> Kledingkast.ontgrendel(p, Z9Kleren.hoofdId(n), false));
        Z9Kleren.STUKKEN.keySet().forEach(n -> Z9Kleren.ontgrendel(p, n, false));
    }
}
