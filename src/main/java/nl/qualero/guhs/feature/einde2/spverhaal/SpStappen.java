package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Doel;

/**
 * <i>Wat</i> je bij elke stap doet: per lijn en stap aangehaakte doelen,
 * benodigdheden, sleutels, start-acties en beloningen.
 *
 * <p>Een stap zonder eigen {@link #doel doel} valt terug op zijn
 * {@link #standIn stand-in}: een plek in de wereld, of anders een gebouw.
 */
public final class SpStappen {

    /** Een plek binnen een structuur. */
    public record Plek(String structuur, String plek) {}

    /**
     * De stand-in-plek per stap van elke lijn. Een {@code Plek} met een lege
     * {@code structuur} is niet fysiek en heeft geen stand-in.
     */
    public static final Map<String, List<Plek>> STANDIN = Map.of(
        "sponsguh_recept", List.of(
            new Plek("", ""),                                  // 0  niet fysiek
            new Plek("bikinibodem", "aankomst"),               // 1
            new Plek("bikinibodem", "bubbel_onder"),           // 2
            new Plek("bikinibodem", "krabguh"),                // 3
            new Plek("bikinibodem", "grill_speler"),           // 4
            new Plek("bikinibodem", "kwallen_start"),          // 5
            new Plek("bikinibodem", "examen_start"),           // 6
            new Plek("bikinibodem", "kluis"),                  // 7
            new Plek("bikinibodem", "receptkluis"),            // 8
            new Plek("bikinibodem", "krabguh"),                // 9
            new Plek("bikinibodem", "podium_trommel")          // 10
        ),
        "sponsguh_kroon", List.of(
            new Plek("bikinibodem", "krabguh"),                // 0
            new Plek("bikinibodem", "ijs_speler"),             // 1
            new Plek("bikinibodem", "neptuguh_troon"),         // 2
            new Plek("schelpenstad", "kroeg_parkeer"),         // 3
            new Plek("schelpenstad", "sleutel"),               // 4
            new Plek("schelpenstad", "snor_plek"),             // 5
            new Plek("schelpenstad", "loopgraaf_rand_oost"),   // 6
            new Plek("schelpenstad", "rustpunt_3"),            // 7
            new Plek("schelpenstad", "droogtafel_speler"),     // 8
            new Plek("schelpenstad", "hasselguh_opstap"),      // 9
            new Plek("bikinibodem", "podium_sponsguh"),        // 10
            new Plek("bikinibodem", "podium_trommel")          // 11
        )
    );

    /* ── wereld-planning ─────────────────────────────────────────────────── */

    /** Extra stap-sleutelvarianten per lijn. */
    public static final Map<String, List<String>> VARIANTEN = Map.of(
        "sponsguh_recept", List.of("4_b", "5_b", "6_b", "8_b", "10_b"),
        "sponsguh_kroon",  List.of("3_b", "4_b", "6_b", "7_b", "8_b", "10_b")
    );

    /** Stappen die met {@link #echt} gemarkeerd zijn. */
    private static final Set<String> ECHT = ConcurrentHashMap.newKeySet();
    private static final Map<String, BiFunction<ServerPlayer, Integer, Doel>> DOEL
        = new ConcurrentHashMap<>();
    /**
     * A step with no entry here needs nothing; the lookup then returns an empty list.
     */
    private static final Map<String, BiFunction<ServerPlayer, Integer, List<VerhaalStand.Nodig>>> NODIG
        = new ConcurrentHashMap<>();
    /** Bericht-sleutel-extensie per stap (zonder uitkomst: gewoon het stapnummer). */
    private static final Map<String, BiFunction<ServerPlayer, Integer, String>> SLEUTEL
        = new ConcurrentHashMap<>();
    /** Wat er bij het starten van een stap gebeurt. */
    private static final Map<String, Consumer<ServerPlayer>> GA
        = new ConcurrentHashMap<>();
    /** De beloningen per lijn. */
    private static final Map<String, Function<ServerPlayer, List<VerhaalStand.Beloning>>> BELONINGEN
        = new ConcurrentHashMap<>();

    private SpStappen() {}

    /**
     * Key format "line#step", for example k("sponsguh_kroon", 3) gives "sponsguh_kroon#3". Every
     * per-step map uses it, so the same line id and step always land on the same entry.
     */
    private static String k(String lijn, int stap) {
        return lijn + "#" + stap;
    }

    /** Markeert deze stap als echt. */
    public static void echt(String lijn, int stap) {
        // This is a set, so marking the same step twice has no further effect.
        ECHT.add(k(lijn, stap));
    }

    public static boolean isEcht(String lijn, int stap) {
        return ECHT.contains(k(lijn, stap));
    }

    /** Legt het doel van een stap vast; dat gaat voor op de {@link #standIn stand-in}. */
    public static void doel(String lijn, int stap, BiFunction<ServerPlayer, Integer, Doel> doel) {
        // put replaces any earlier target for this step, so the last registration wins.
        DOEL.put(k(lijn, stap), doel);
    }

    public static void nodig(String lijn, int stap,
                             BiFunction<ServerPlayer, Integer, List<VerhaalStand.Nodig>> nodig) {
        NODIG.put(k(lijn, stap), nodig);
    }

    /** Extra sleutel-token voor de stap. */
    public static void sleutel(String lijn, int stap, BiFunction<ServerPlayer, Integer, String> sleutel) {
        SLEUTEL.put(k(lijn, stap), sleutel);
    }

    /** Wat er bij het starten van deze stap gebeurt. */
    public static void ga(String lijn, int stap, Consumer<ServerPlayer> start) {
        GA.put(k(lijn, stap), start);
    }

    /** De beloningen van een lijn. */
    public static void beloningen(String lijn,
                                  Function<ServerPlayer, List<VerhaalStand.Beloning>> beloningen) {
        BELONINGEN.put(lijn, beloningen);
    }

    static String[] varianten(String lijn) {
        // An unknown line gives an empty array rather than null. The array is a fresh copy of the
        // list.
        return VARIANTEN.getOrDefault(lijn, List.of()).toArray(String[]::new);
    }

    static String sleutel(String lijn, ServerPlayer p, int stap) {
        var s = SLEUTEL.get(k(lijn, stap));
        // The registered function may itself return null. That case falls back to the step number
        // just like a missing entry, so step 4 gives "4".
        String uit = s == null ? null : s.apply(p, stap);
        return uit == null ? String.valueOf(stap) : uit;
    }

    /**
     * Returns an immutable empty list when nothing is registered for the step.
     */
    static List<VerhaalStand.Nodig> nodig(String lijn, ServerPlayer p, int stap) {
        var n = NODIG.get(k(lijn, stap));
        return n == null ? List.of() : n.apply(p, stap);
    }

    static List<VerhaalStand.Beloning> beloningen(String lijn, ServerPlayer p) {
        var b = BELONINGEN.get(lijn);
        return b == null ? List.of() : b.apply(p);
    }

    /**
     * Het doel van een stap. Voorkeur is het vastgelegde {@link #doel doel}; is
     * dat er niet, dan de {@link #standIn stand-in}-plek als die in de wereld
     * bekend is, en anders de structuur van de stand-in.
     */
    @Nullable
    static Doel doel(String lijn, ServerPlayer p, int stap) {
        BiFunction<ServerPlayer, Integer, Doel> d = DOEL.get(k(lijn, stap));
        if (d != null) {
            return d.apply(p, stap);
        }
        Plek plek = standIn(lijn, stap);
        // Without a server there is no world lookup, and the structure target below is used
        // instead.
        ServerLevel g = p.level().getServer() == null ? null
            : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // A place target needs both a known structure and a resolved position. Otherwise this
        // falls through to the structure target.
        if (plek != null && g != null && Plekken.bekend(g, plek.structuur())) {
            Vec3 waar = wereld(g, plek);
            if (waar != null) {
                // The position from wereld is the bottom centre of a block, so this floors back to
                // that same block.
                BlockPos pos = BlockPos.containing(waar);
                // For example, the translation key "gui.guhs.verhalen.sponsguh_recept.waar.4", or
                // the step's own sleutel token in place of the number.
                return Doel.plek(GuheindeFeature.GUHEINDE, pos,
                    Component.translatable("gui.guhs.verhalen." + lijn + ".waar." + sleutel(lijn, p, stap)));
            }
        }
        return plek == null ? null
            : Doel.structuur(GuheindeFeature.GUHEINDE, plek.structuur(),
                Component.translatable("structure.guhs." + plek.structuur()));
    }

    /** Start een {@link #ga}-stap; {@code true} als er iets was om te starten. */
    static boolean ga(ServerPlayer p, String lijn, int stap) {
        Consumer<ServerPlayer> start = GA.get(k(lijn, stap));
        if (start == null) {
            // Nothing registered means nothing is started, and the caller gets false.
            return false;
        }
        start.accept(p);
        return true;
    }

    /**
     * De stand-in-plek van deze stap, of {@code null} als de stap er geen heeft
     * (onbekende lijn, stap buiten bereik of een niet-fysieke plek).
     */
    @Nullable
    public static Plek standIn(String lijn, int stap) {
        List<Plek> l = STANDIN.get(lijn);
        // The null and range checks come before get(stap), so an unknown line or an out-of-range
        // step never throws.
        if (l == null || stap < 0 || stap >= l.size() || l.get(stap).structuur().isEmpty()) {
            return null;
        }
        return l.get(stap);
    }

    /** Waar in de wereld een {@link Plek} ligt, of {@code null} als dat nog niet bekend is. */
    @Nullable
    public static Vec3 wereld(ServerLevel guheinde, Plek plek) {
        if (!Plekken.bekend(guheinde, plek.structuur())) {
            return null; // de structuur is in deze wereld nog niet bekend
        }
        // "aankomst" is not looked up as a named place; it comes from the structure's own arrival
        // point.
        if (plek.plek().equals("aankomst")) {
            return Plekken.aankomst(guheinde, plek.structuur());
        }
        BlockPos b = Plekken.wereld(guheinde, plek.structuur(), plek.plek());
        // For example, block (10, 64, -3) becomes (10.5, 64.0, -2.5).
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /* ── de koppeling: bij elke nieuwe stap de stand-in bijwerken ────────── */

    static void registreer() {
        // Elke stapwissel van een lijn geeft de nieuwe stap door aan de stand-in.
        for (String lijn : SpVerhaal.LIJNEN) {
            SpVerhaal.lijn(lijn).opStap((p, oud, nieuw) ->
                SpStandIn.nieuweStap(p, lijn, nieuw));
        }
    }
}
