package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.tapijt.Tapijt;

/**
 * De garderobe van de rijdieren: per dier een vacht, een patroon en tuig.
 *
 * <p>Elk uiterlijk heeft een {@linkplain Bron bron} die zegt hoe je het krijgt: bij de start, in de
 * stal, met veren, of via een prestatie, baas, geheim of api.
 */
public final class Uiterlijk {

    /** De standaardvacht. */
    public static final String NATUREL = "naturel";

    /** De as waar een uiterlijk op slaat. */
    public enum As {
        VACHT, PATROON, TUIG;

        /**
         * Locale.ROOT keeps ids and translation keys independent of the server's default locale.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Waar een uiterlijk vandaan komt: de soort bron, een waarde (prijs of aantal) en een sleutel.
     */
    public record Bron(String soort, long waarde, String sleutel) {

        /** Heb je vanaf het begin. */
        public static final Bron START = new Bron("start", 0, "");

        public static Bron stal(long brons) {
            return new Bron("stal", brons, "");
        }

        public static Bron veren(int echt) {
            return new Bron("veren", echt, "");
        }

        public static Bron prestatie(String sleutel) {
            return new Bron("prestatie", 0, sleutel);
        }

        public static Bron baas(String deelSleutel) {
            return new Bron("baas", 0, deelSleutel);
        }

        public static Bron geheim(String sleutel) {
            return new Bron("geheim", 0, sleutel);
        }

        public static Bron api(String sleutel) {
            return new Bron("api", 0, sleutel);
        }

        /** Vanzelf verkregen: prestatie, baas of geheim. */
        public boolean vanzelf() {
            // Start, stal, veren and api sources are never counted as obtained automatically.
            return soort.equals("prestatie") || soort.equals("baas") || soort.equals("geheim");
        }

        /** De vertaalsleutel die de bron beschrijft. */
        public String tekstKey() {
            return switch (soort) {
                // Boss sources share one text, so the boss key is not part of the translation key.
                case "prestatie", "geheim", "api" -> "vadsrijk.rijdier.bron." + soort + "." + sleutel;
                case "baas" -> "vadsrijk.rijdier.bron.baas";
                default -> "vadsrijk.rijdier.bron." + soort;
            };
        }
    }

    /**
     * Eén variant. Patronen en tuig gelden voor elk dier; een vacht alleen voor zijn eigen soort.
     *
     * @param soort als {@code null}: voor elk dier dat niet zonder garderobe is.
     * @param kleur de kleur van de variant.
     * @param bron  hoe je de variant krijgt.
     */
    public record Variant(As as, String id, @Nullable RijdierSoort soort, int kleur, Bron bron) {

        /** Een sleutel: as, eventueel soort, en id, gescheiden door dubbele punten. */
        public String sleutel() {
            // For example, a general pattern gives "patroon:vlekjes" and a coat gives "vacht:" +
            // soort id + ":sneeuw". The soort part keeps equal coat ids of different animals
            // apart.
            return as.id() + ":" + (soort == null ? "" : (soort.id() + ":")) + id;
        }

        public String naamKey() {
            return soort == null
                    ? "vadsrijk.rijdier." + as.id() + "." + id
                    : "vadsrijk.rijdier.vacht." + soort.id() + "." + id;
        }

        /** Geldt deze variant voor dit dier? */
        public boolean voor(RijdierSoort s) {
            // General variants are checked against ZONDER_GARDEROBE at call time, so marking an
            // animal later also affects lookups made afterwards.
            return soort == null ? !ZONDER_GARDEROBE.contains(s) : soort == s;
        }
    }

    /** Dieren waarvoor de algemene varianten niet gelden. */
    private static final Set<RijdierSoort> ZONDER_GARDEROBE =
            Collections.synchronizedSet(EnumSet.noneOf(RijdierSoort.class));

    /** Markeer een dier als zonder algemene patronen en tuig. */
    public static void zonderGarderobe(RijdierSoort s) {
        ZONDER_GARDEROBE.add(s);
    }

    /** Heeft het dier voor deze (niet-standaard) vacht een eigen model? */
    public static boolean heeftEigenModel(RijdierSoort s, String vacht) {
        // Empty and NATUREL never count as an own model. Their entry under the empty coat only
        // serves as the fallback in zit.
        return !vacht.isEmpty() && !vacht.equals(NATUREL) && EIGEN_MODEL.containsKey(s.id() + ":" + vacht);
    }

    /**
     * Het zitpunt {@code {y, z}} dat bij deze look hoort: dat van het eigen model van de vacht, anders
     * het zitpunt dat onder de lege vacht is vastgelegd. {@code null} als er niets is vastgelegd.
     */
    @Nullable
    public static double[] zit(RijdierSoort s, String look) {
        // Without any registered seat points there is nothing to look up.
        if (EIGEN_MODEL.isEmpty()) {
            return null;
        }
        String vacht = delen(look)[0];
        // A coat without its own model falls back to the key with an empty coat, "soort:". If that
        // is missing too, the result is null.
        return EIGEN_MODEL.get(s.id() + ":" + (heeftEigenModel(s, vacht) ? vacht : ""));
    }

    /** Zitpunten per «soort:vacht». */
    private static final Map<String, double[]> EIGEN_MODEL = new ConcurrentHashMap<>();

    public static void eigenModel(RijdierSoort s, String vacht, double zitY, double zitZ) {
        // A second call for the same animal and coat replaces the earlier seat point.
        EIGEN_MODEL.put(s.id() + ":" + vacht, new double[]{zitY, zitZ});
    }

    /** Alle geregistreerde varianten. */
    private static final List<Variant> ALLE = Collections.synchronizedList(new ArrayList<>());

    // ── De standaardgarderobe ─────────────────────────────────────────────

    public static final Variant VLEKJES = registreer(new Variant(
            As.PATROON, "vlekjes", null, 0xFFB08A70, Bron.stal(600)));

    public static final Variant STREEPJES = registreer(new Variant(
            As.PATROON, "streepjes", null, 0xFFF4E6FF, Bron.stal(600)));

    public static final Variant HARTJES = registreer(new Variant(
            As.PATROON, "hartjes", null, 0xFFFF6FA8, Bron.veren(5)));

    public static final Variant STERRETJES = registreer(new Variant(
            As.PATROON, "sterretjes", null, 0xFFFFE070, Bron.prestatie("huisdieren_4")));

    public static final Variant GLITTER = registreer(new Variant(
            As.PATROON, "glitter", null, 0xFFFFFFFF, Bron.baas("guhs:vr_z3_baas_vahoegnir")));

    public static final Variant DEKJE = registreer(new Variant(
            As.TUIG, "dekje", null, 0xFFFF9CC8, Bron.START));

    public static final Variant BLOEMENKRANS = registreer(new Variant(
            As.TUIG, "bloemenkrans", null, 0xFFFFD0E6, Bron.stal(400)));

    public static final Variant BELLETJES = registreer(new Variant(
            As.TUIG, "belletjes", null, 0xFFFFD040, Bron.stal(500)));

    public static final Variant HOEDJE = registreer(new Variant(
            As.TUIG, "hoedje", null, 0xFF5A3A78, Bron.geheim("schatten_8")));

    public static final Variant LAMPIONNETJES = registreer(new Variant(
            As.TUIG, "lampionnetjes", null, 0xFFFF8A3A, Bron.veren(6)));

    public static final Variant KROONTJE = registreer(new Variant(
            As.TUIG, "kroontje", null, 0xFFFFC830, Bron.prestatie("rijdiermeester")));

    static {
        // Per dier de natuurvacht plus extra vachten.
        //    (naam, kleur, bron)
        vacht(RijdierSoort.KNUFFELHERT, 0xFFD8A882, new Object[][]{ // Knuffelhert
                {"sneeuw", 0xFFF2F0F8, Bron.stal(1500)},
                {"roze", 0xFFF4AACA, Bron.veren(6)},
                {"honing", 0xFFF0BE5A, Bron.prestatie("lv10_knuffelhert")},
                {"nacht", 0xFF5A5096, Bron.geheim("knuffels_20")},
        });
        vacht(RijdierSoort.GUHWOLF, 0xFFE6E0F0, new Object[][]{ // Guhwolf
                {"zilver", 0xFFAEB4C2, Bron.stal(1500)},
                {"zon", 0xFFF2C878, Bron.veren(6)},
                {"middernacht", 0xFF46467A, Bron.baas("guhs:vr_z2_baas_spiegelzucht")},
                {"roze", 0xFFF6B4D2, Bron.prestatie("verkenner_zone2_75")},
        });
        vacht(RijdierSoort.WOLKENSCHAAPJE, 0xFFF6F2FF, new Object[][]{ // Wolkenschaapje
                {"suikerspin", 0xFFFFB8DA, Bron.stal(1200)},
                {"lavendel", 0xFFC8B4F4, Bron.stal(1200)},
                {"onweer", 0xFF8A8AA6, Bron.baas("guhs:vr_z3_baas_kruinroofvogel")},
                {"karamel", 0xFFE6B07A, Bron.veren(5)},
        });
        vacht(RijdierSoort.SLAKKIE, 0xFFF8AE78, new Object[][]{
                {"mint", 0xFF8CE0BE, Bron.stal(1500)},
                {"lavendel", 0xFFB8A0F0, Bron.stal(1500)},
                {"honing", 0xFFF0C060, Bron.prestatie("lv10_slakkie")},
                {"nacht", 0xFF4A4A8A, Bron.geheim("schatten_15")},
        });
        vacht(RijdierSoort.DUINHUPPER, 0xFFE8CC96, new Object[][]{
                {"sneeuw", 0xFFF4F2FA, Bron.stal(1500)},
                {"roze", 0xFFF6B0CE, Bron.veren(6)},
                {"nacht", 0xFF52508E, Bron.prestatie("lv10_duinhupper")},
        });
        vacht(RijdierSoort.WOLKWALKALFJE, 0xFFAED8F6, new Object[][]{ // Wolkwalkalfje
                {"zonsopkomst", 0xFFFFC0A0, Bron.stal(2000)},
                {"sterrenhemel", 0xFF3E3C80, Bron.prestatie("huisdieren_6")},
                {"goud", 0xFFFFD86A, Bron.veren(10)},
        });
        vacht(RijdierSoort.ZWAMZWIJNTJE, 0xFFF6B6C4, new Object[][]{ // Zwamzwijntje
                {"blauwzwam", 0xFF8CB4F0, Bron.stal(1500)},
                {"dooier", 0xFFF6D66A, Bron.prestatie("verkenner_zone1_75")},
                {"glimzwam", 0xFF6A4AA6, Bron.geheim("aanwijzingen_10")},
        });

        // Het tapijt-deel registreert zijn eigen varianten.
        Tapijt.registreerUiterlijk();
    }

    private Uiterlijk() {
    }

    /** Registreert de natuurvacht (met bron START) en daarna de overige vachten van een dier. */
    private static void vacht(RijdierSoort soort, int natuur, Object[][] rest) {
        // NATUREL is registered first with START, so every animal passed through vacht has a
        // fallback coat for vachtKleur.
        registreer(new Variant(As.VACHT, NATUREL, soort, natuur, Bron.START));
        for (Object[] r : rest) {
            // Each row must be {String, Integer, Bron}. Any other type fails with a
            // ClassCastException while the class initialises.
            registreer(new Variant(As.VACHT, (String) r[0], soort, (Integer) r[1], (Bron) r[2]));
        }
    }

    // ── Registratie ───────────────────────────────────────────────────────

    public static Variant registreer(Variant v) {
        // ALLE must already exist when the constants above call this. Static fields initialise in
        // text order, which is why it is declared before them. Duplicates are not rejected, and
        // lookups return the first match.
        ALLE.add(v);
        return v;
    }

    public static List<Variant> alle() {
        // Copying iterates the list, which a synchronized list needs under its own lock. Callers
        // then iterate the copy without holding it.
        synchronized (ALLE) {
            return List.copyOf(ALLE);
        }
    }

    /** De varianten van deze as die voor dit dier gelden. */
    public static List<Variant> van(RijdierSoort s, As as) {
        // This is rebuilt from every registered variant on each call.
        List<Variant> l = new ArrayList<>();
        for (Variant v : alle()) {
            if (v.as() == as && v.voor(s)) {
                l.add(v);
            }
        }
        return l;
    }

    /** Zoekt een variant op zijn {@linkplain Variant#sleutel() sleutel}. */
    @Nullable
    public static Variant vanSleutel(String sleutel) {
        for (Variant v : alle()) {
            if (v.sleutel().equals(sleutel)) {
                return v;
            }
        }
        return null;
    }

    /** Een specifieke variant, op id. */
    @Nullable
    public static Variant van(RijdierSoort s, As as, String id) {
        // If ids repeat within an axis for this animal, the first registered one wins.
        for (Variant v : van(s, as)) {
            if (v.id().equals(id)) {
                return v;
            }
        }
        return null;
    }

    /** Heeft dit dier patronen of vachten? */
    public static boolean heeftVarianten(RijdierSoort s) {
        // Tack does not count. An animal with only tack has no variants.
        return !van(s, As.PATROON).isEmpty() || !van(s, As.VACHT).isEmpty();
    }

    // ── De bewaarde look: «vacht|patroon|tuig» ────────────────────────────

    public static String maak(String vacht, String patroon, String tuig) {
        // Parts are not escaped, so a part containing "|" shifts the parts after it when read back
        // by delen.
        return vacht + "|" + patroon + "|" + tuig;
    }

    /** Splitst een look altijd in drie delen; ontbrekende delen worden leeg. */
    public static String[] delen(String u) {
        // The limit -1 keeps trailing empty parts. For example, "a||" gives three parts instead of
        // one. Anything after a third "|" is dropped, and null becomes three empty parts.
        String[] d = (u == null ? "" : u).split("\\|", -1);
        return new String[]{d.length > 0 ? d[0] : "", d.length > 1 ? d[1] : "", d.length > 2 ? d[2] : ""};
    }

    /** De kleur van deze vacht, met de natuurvacht en daarna een vaste kleur als terugval. */
    public static int vachtKleur(RijdierSoort s, String vacht) {
        // An empty coat means the natural coat. An unknown coat falls back to NATUREL.
        Variant v = van(s, As.VACHT, vacht.isEmpty() ? NATUREL : vacht);
        if (v == null) {
            v = van(s, As.VACHT, NATUREL);
        }
        // A fixed colour applies when the animal has no registered coats at all.
        return v == null ? 0xFFE0D0E0 : v.kleur();
    }
}
