/*
 * Builds and registers the zone 7 spawners. registreer drives the whole build and fills the
 * spawner list with one spawner per kind per street, two per non-street region from its area's
 * mix, extra ones on the farm spots and the trial-night field, and five leaders. Every spawner
 * passes through addSpawner or leider, which register it with Spawners, append it to ALLE and add
 * its max to MAX_PER_GEBIED, which maxTotaal then sums. The STRAAT table is filled by the static
 * initializer before registreer can run.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Zone 7 wezens-spawners. Elke straat krijgt per soort een spawner, elke
 * {@link Z7WezensPlekken.Regio} buiten de straten krijgt twee spawners uit de
 * soort-mix van zijn gebied.
 * <p><b>Leiders</b>: vijf leider-spawners (elite-kans 1.0, vaste level,
 * 6000 respawn, straal 3).
 * <p>Daarnaast extra vonk-spawners op de hoeves en een vonkwezen-spawner op
 * het proef-nacht-veld.
 */
public final class Z7WezensSpawners {

    private Z7WezensSpawners() {}

    /** Elite-kans voor de gewone spawners. */
    public static final double ELITE = 0.05;

    /** Alle geregistreerde spawners. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();

    /** Naam → som(max) per GEBIED. Leiders krijgen een eigen sleutel <code>"leiders"</code>. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();

    /**
     * Guards only the two VERBODEN rules and stays true once set, so repeated registreer calls
     * never add those rules a second time.
     */
    private static boolean geregistreerd;

    /** Y-bereik voor spawners op straat (y=63..65). */
    public static final int STRAAT_MIN_Y = 63;
    /**
     * Both bounds go to grot for street spawners and for leaders standing on a street.
     */
    public static final int STRAAT_MAX_Y = 65;

    /** Een soort in een mix: <code>max</code> = maximum aantal, <code>respawn</code> = respawn-tijd. */
    record Soort(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type, int max, int respawn) {
        /**
         * Returns a new record with only the max replaced, so a kind shared between mixes can be
         * lowered for one area without changing the others.
         */
        Soort metMax(int m) {
            return new Soort(naam, type, m, respawn);
        }
    }

    /** Straathoek-mix per straat: soort → max. */
    static final Map<String, Map<String, Integer>> STRAAT = new LinkedHashMap<>();

    static {
        // Each street lists name/max pairs. Every name must be known to straatType, otherwise
        // registreer throws IllegalStateException. Every street in Z7WezensPlekken.STRATEN needs
        // an entry here, because a missing key makes STRAAT.get return null and forEach then
        // fails.
        straat("pijpensteeg",   "demper", 2, "demper_toeteraar", 1,
                "automaat_poetser", 2);
        straat("glazen_passage","demper_rookguh", 1, "automaat_poetser", 2,
                "automaat_bezorger", 1);
        straat("tweelinghof",   "demper", 2, "demper_posterplakker", 1,
                "automaat_bezorger", 2);
        straat("spoelplein",    "demper", 1, "demper_toeteraar", 1,
                "automaat_bezorger", 2);
        straat("ertsplein",     "demper_toeteraar", 1,
                "automaat_poetser", 2);
        straat("spiraalplein",  "demper", 2, "demper_rookguh", 1,
                "automaat_poetser", 1);
        straat("kraanplein",    "demper_posterplakker", 2,
                "automaat_bezorger", 2);
    }

    private static void straat(String plek, Object... soorten) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // The loop reads pairs and requires i + 1 < length, so a trailing odd element is ignored.
        // A pair in the wrong order fails on the cast, and a repeated name overwrites the earlier
        // max.
        for (int i = 0; i + 1 < soorten.length; i += 2) m.put((String) soorten[i], (Integer) soorten[i + 1]);
        STRAAT.put(plek, m);
    }

    /**
     * Maps a street kind name to its registry supplier and throws on any other name.
     */
    private static Supplier<? extends EntityType<? extends VadsrijkMob>> straatType(String naam) {
        return switch (naam) {
            case "demper" -> Z7WezensRegistry.DEMPER;
            case "demper_toeteraar" -> Z7WezensRegistry.DEMPER_TOETERAAR;
            case "demper_rookguh" -> Z7WezensRegistry.DEMPER_ROOKGUH;
            case "demper_posterplakker" -> Z7WezensRegistry.DEMPER_POSTERPLAKKER;
            case "automaat_poetser" -> Z7WezensRegistry.AUTOMAAT_POETSER;
            case "automaat_bezorger" -> Z7WezensRegistry.AUTOMAAT_BEZORGER;
            default -> throw new IllegalStateException(naam);
        };
    }

    /** Soort-mix per gebied. */
    private static List<Soort> mix(String gebied) {
        // The kinds are rebuilt on every call with their default max and respawn, so the metMax
        // variants below never leak into another area.
        Soort vonkje = new Soort("vonkje", Z7WezensRegistry.VONKJE, 3, 700);
        Soort vonkwezen = new Soort("vonkwezen", Z7WezensRegistry.VONKWEZEN, 2, 1000);
        Soort spoel = new Soort("spoelvonk", Z7WezensRegistry.SPOELVONK, 2, 1000);
        Soort koper = new Soort("kopervonk", Z7WezensRegistry.KOPERVONK, 3, 900);
        Soort poetser = new Soort("automaat_poetser", Z7WezensRegistry.AUTOMAAT_POETSER, 2, 900);
        Soort bezorger = new Soort("automaat_bezorger", Z7WezensRegistry.AUTOMAAT_BEZORGER, 2, 900);
        Soort oogster = new Soort("automaat_oogster", Z7WezensRegistry.AUTOMAAT_OOGSTER, 2, 1100);
        Soort boor = new Soort("automaat_boor", Z7WezensRegistry.AUTOMAAT_BOOR, 2, 1000);
        Soort wachter = new Soort("automaat_wachter", Z7WezensRegistry.AUTOMAAT_WACHTER, 1, 1400);
        Soort kever = new Soort("stoomkever", Z7WezensRegistry.STOOMKEVER, 3, 900);
        return switch (gebied) {
            case "zuidoever" -> List.of(kever, bezorger, vonkje.metMax(2));
            case "hoeves" -> List.of(oogster, kever, poetser, wachter);
            // weiden: bezorger met max 1.
            case "weiden" -> List.of(kever, oogster, bezorger.metMax(1));
            // kopermijn: kever met max 2.
            case "kopermijn" -> List.of(koper, boor, kever.metMax(2));
            case "weerheuvel" -> List.of(vonkwezen, vonkje, spoel);
            // Any area without its own case, including an unknown name, gets this four-kind mix.
            default -> List.of(vonkwezen, spoel, vonkje, wachter);
        };
    }

    public static void registreer() {
        // Geen spawns op veilige plekken vanaf y=58, en overdag niet rond het proef-nacht-veld.
        if (!geregistreerd) {
            geregistreerd = true;
            // Blocks spawns at y >= 58 wherever veiligPlek reports a safe spot, checked at the
            // block's centre by adding 0.5.
            Spawners.VERBODEN.add((sl, p) -> p.getY() >= 58
                    && Z7WezensPlekken.veiligPlek(p.getX() + 0.5, p.getZ() + 0.5));
            // While it is bright outside, blocks spawns within 14 blocks of the trial-night field,
            // compared as a squared distance of 196. The field's own Y is passed, so only the
            // horizontal distance varies.
            Spawners.VERBODEN.add((sl, p) -> sl.isBrightOutside() && Z7WezensPlekken.PROEF_NACHT
                    .distToCenterSqr(p.getX(), Z7WezensPlekken.PROEF_NACHT.getY(), p.getZ()) <= 14D * 14D);
        }
        // Clearing both collections lets a repeated call rebuild them instead of appending
        // duplicates.
        ALLE.clear();
        MAX_PER_GEBIED.clear();
        // Counts the regions seen per area so each region gets its index within that area.
        Map<String, Integer> teller = new LinkedHashMap<>();
        // Straathoeken: een spawner per soort per straat, binnen het straat-y-bereik.
        Z7WezensPlekken.Band straten = Z7WezensPlekken.gebied("straten");
        for (Z7WezensPlekken.Straat st : Z7WezensPlekken.STRATEN) {
            // For example, pijpensteeg yields three spawners, including
            // "z7w_straat_pijpensteeg#demper" with max 2, radius 11 and respawn 900, all limited
            // to the street Y band.
            STRAAT.get(st.naam()).forEach((naam, max) ->
                    addSpawner("straten", "z7w_straat_" + st.naam() + "#" + naam,
                            st.centrum(), 11, straatType(naam), max, 900,
                            straten.minLevel(), straten.maxLevel(), null, ELITE, true));
        }
        for (Z7WezensPlekken.Regio r : Z7WezensPlekken.REGIOS) {
            // Street regions are skipped here because the street loop above already covers them.
            if (r.gebied().equals("straten")) continue;
            List<Soort> m = mix(r.gebied());
            Z7WezensPlekken.Band g = Z7WezensPlekken.gebied(r.gebied());
            // merge returns the new count, so the first region of an area gets index 0.
            int i = teller.merge(r.gebied(), 1, Integer::sum) - 1; // regionummer in 't gebied
            // Elke regio krijgt 2 spawners met opeenvolgende soorten uit de mix;
            // de tweede heeft een max die 1 lager is (minstens 1).
            for (int k = 0; k < 2; k++) {
                // In the four-kind hoeves mix, region 0 takes indices 0 and 1 (oogster, kever),
                // region 1 takes 2 and 3 (poetser, wachter), and region 2 wraps back to 0 and 1.
                // In a three-kind mix, region 1 takes indices 2 and 0. For the second spawner (k =
                // 1), kever max 3 becomes 2, while wachter max 1 stays 1 because of the floor.
                Soort s = m.get((i * 2 + k) % m.size());
                addSpawner(r.gebied(), r.id() + "#" + s.naam(), r.centrum(),
                        r.straal(), s.type(), Math.max(1, s.max() - k), s.respawn(),
                        g.minLevel(), g.maxLevel(), null, ELITE, false);
            }
        }
        // Hoeve-vonken: extra spawners op de hoeve-plekken 1 t/m 4.
        hoeveVonk(1, "vonkje", Z7WezensRegistry.VONKJE, 3, 700);
        hoeveVonk(4, "vonkje", Z7WezensRegistry.VONKJE, 3, 700);
        hoeveVonk(2, "vonkwezen", Z7WezensRegistry.VONKWEZEN, 2, 1000);
        hoeveVonk(3, "vonkwezen", Z7WezensRegistry.VONKWEZEN, 2, 1000);
        // Vonkwezens op het proef-nacht-veld.
        addSpawner("proefveld", "z7w_proef_nacht#vonkwezen",
                Z7WezensPlekken.PROEF_NACHT, 12, Z7WezensRegistry.VONKWEZEN, 3, 800,
                69, 70, null, ELITE, false);
        // De leiders, elk met een vaste level.
        leider("snor", Z7WezensRegistry.DEMPER, 64);
        leider("kever_ketel", Z7WezensRegistry.STOOMKEVER, 63);
        leider("ouwe_ploeg", Z7WezensRegistry.AUTOMAAT_OOGSTER, 66);
        leider("boorbaas_bram", Z7WezensRegistry.AUTOMAAT_BOOR, 68);
        leider("flits", Z7WezensRegistry.SPOELVONK, 70);
    }

    /**
     * The centre comes from POI under the same id that prefixes the spawner name, for example
     * "z7w_mobs_hoeves_2", with radius 10 and the hoeves level band.
     */
    private static void hoeveVonk(int boerNr, String soort,
                                  Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                                  int max, int respawn) {
        Z7WezensPlekken.Band g = Z7WezensPlekken.gebied("hoeves");
        String id = "z7w_mobs_hoeves_" + boerNr;
        addSpawner("hoeves", id + "#" + soort, Z7WezensPlekken.POI.get(id), 10, type,
                max, respawn, g.minLevel(), g.maxLevel(), null, ELITE, false);
    }

    /**
     * The area name only feeds the cap bookkeeping. The spawner id always gets the "z7wezens:"
     * prefix, and the straat flag decides whether the street Y band is applied.
     */
    private static void addSpawner(String gebied, String naam, BlockPos c, int straal,
                                   Supplier<? extends EntityType<? extends VadsrijkMob>> type, int max,
                                   int respawn, int minLv, int maxLv, Element e, double elite,
                                   boolean straat) {
        Spawners.Spawner sp = new Spawners.Spawner("z7wezens:" + naam, c, straal, type,
                max, respawn, minLv, maxLv, e, elite);
        if (straat) sp = sp.grot(STRAAT_MIN_Y, STRAAT_MAX_Y);
        Spawners.registreer(sp);
        ALLE.add(sp);
        MAX_PER_GEBIED.merge(gebied, max, Integer::sum);
    }

    /**
     * A leader spawns a single mob at its LEIDERS position with radius 3, respawn 6000 and elite
     * chance 1, and minimum and maximum level both equal lv, so its level is fixed.
     */
    private static void leider(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type, int lv) {
        BlockPos p = Z7WezensPlekken.LEIDERS.get(naam);
        Spawners.Spawner sp = new Spawners.Spawner("z7wezens:leider_" + naam, p, 3, type, 1,
                6000, lv, lv, null, 1D);
        // Staat de leider op een straat, dan alleen binnen het straat-y-bereik.
        if (Z7WezensPlekken.straat(p.getX() + 0.5, p.getZ() + 0.5) != null) sp = sp.grot(STRAAT_MIN_Y, STRAAT_MAX_Y);
        Spawners.registreer(sp);
        ALLE.add(sp);
        // Each leader adds 1 under "leiders", so the five leaders contribute 5 to the total cap.
        MAX_PER_GEBIED.merge("leiders", 1, Integer::sum);
    }

    /** Totale max-cap over alle spawners. */
    public static int maxTotaal() {
        // Sums every area cap, including the leaders. Before registreer has run, the map is empty
        // and the result is 0.
        return MAX_PER_GEBIED.values().stream().mapToInt(Integer::intValue).sum();
    }
}
