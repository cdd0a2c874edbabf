/*
 * Builds zone 6's creature spawners, hands each one to the shared Spawners registry, and keeps its
 * own list ALLE plus per-area sums of spawner max counts. registreer adds two spawn-blocking
 * predicates to Spawners.VERBODEN on its first call only, then clears ALLE and MAX_PER_GEBIED and
 * rebuilds them. It adds two spawners per region, picked from that area's species mix, and then
 * the night-spot, dungeon, salt-cave and leader spawners. Each spawner is registered, added to
 * ALLE and has its max merged into its area's total, so maxTotaal reflects the most recent
 * registreer call.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/** De zone-spawners van zone 6. De aantallen worden per gebied opgeteld
 *  in MAX_PER_GEBIED. */
public final class Z6WezensSpawners {

    /** Elite-kans. */
    public static final double ELITE = 0.05;

    /** Een soort in de mix van een gebied. */
    record Soort(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                 int max, int respawn) {
        /**
         * Returns a copy with only max replaced, which lets mix override a species' default count
         * for one area without touching the shared defaults.
         */
        Soort metMax(int n) {
            return new Soort(naam, type, n, respawn);
        }
    }

    /** Alle gelegde spawners. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();

    /** Som van `max` per gebied. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();

    private Z6WezensSpawners() {
    }

    /** De mix per gebied. */
    private static List<Soort> mix(String gebied) {
        // All twelve species are rebuilt on every call with their default max and respawn values,
        // so the metMax overrides below never leak between areas.
        Soort vlo = new Soort("zandvlooi", Z6WezensRegistry.ZANDVLOOI, 4, 700);
        Soort fennek = new Soort("fennekguh", Z6WezensRegistry.FENNEKGUH, 2, 900);
        Soort piep = new Soort("springpiep", Z6WezensRegistry.SPRINGPIEP, 2, 900);
        Soort kruiper = new Soort("duinkruiper", Z6WezensRegistry.DUINKRUIPER, 2, 900);
        Soort dover = new Soort("mika_lampendover", Z6WezensRegistry.MIKA_LAMPENDOVER, 2, 1000);
        Soort aap = new Soort("dadelaapje", Z6WezensRegistry.DADELAAPJE, 3, 900);
        Soort gier = new Soort("gierguh", Z6WezensRegistry.GIERGUH, 2, 1000);
        Soort slang = new Soort("spiegelslang", Z6WezensRegistry.SPIEGELSLANG, 2, 1000);
        Soort kreeft = new Soort("zoutkreeft", Z6WezensRegistry.ZOUTKREEFT, 3, 900);
        Soort wachter = new Soort("ruinewachter", Z6WezensRegistry.RUINEWACHTER, 3, 1100);
        Soort ring = new Soort("mika_ringdrager", Z6WezensRegistry.MIKA_RINGDRAGER, 1, 1400);
        Soort ster = new Soort("gedoofd_sterretje", Z6WezensRegistry.GEDOOFD_STERRETJE, 3, 1000);
        // Any area name not listed falls through to the default mix. The duinen mix has five
        // entries and the other mixes have three, which changes how the modulo rotation in
        // registreer wraps.
        return switch (gebied) {
            case "duinen" -> List.of(vlo, fennek, piep, kruiper.metMax(2), dover.metMax(1));
            case "palmenkloven" -> List.of(aap, gier, kruiper);
            case "zoutvlakte" -> List.of(kreeft, slang, kruiper);
            case "ruinedal" -> List.of(wachter, dover, ring.metMax(1));
            default -> List.of(ster, ring.metMax(2), dover.metMax(1));
        };
    }

    public static void registreer() {
        // Spawners.VERBODEN is never cleared here, so the flag keeps repeated registreer calls
        // from adding the same predicates twice.
        if (!geregistreerd) {
            geregistreerd = true;
            // Geen wezens op veilige plekken.
            Spawners.VERBODEN.add((BiPredicate<ServerLevel, BlockPos>) (sl, p) -> Z6WezensPlekken
                    .veilig(p.getX() + 0.5, p.getZ() + 0.5));
            // Overdag geen wezens binnen 16 blokken van de nachtplek op de zoutvlakte.
            Spawners.VERBODEN.add((BiPredicate<ServerLevel, BlockPos>) (sl, p) -> sl.isBrightOutside()
                    && Z6WezensPlekken.ZOUT_NACHT.distToCenterSqr(p.getX(), Z6WezensPlekken.ZOUT_NACHT.getY(), p.getZ())
                    <= 16 * 16);
        }
        // Clearing first means a second registreer call rebuilds both collections instead of
        // appending a second copy of every spawner and doubling the totals.
        ALLE.clear();
        MAX_PER_GEBIED.clear();
        // Twee spawners per regio; de soorten schuiven per regio van hetzelfde
        // gebied door de mix.
        Map<String, Integer> teller = new LinkedHashMap<>();
        for (Z6WezensPlekken.Regio r : Z6WezensPlekken.REGIOS) {
            List<Soort> m = mix(r.gebied());
            Z6WezensPlekken.Gebied g = Z6WezensPlekken.gebied(r.gebied());
            // merge returns the updated count, so i is this region's 0-based position among
            // regions of the same area, in REGIOS order. The third duinen region gets i=2 and
            // picks m[2] and m[3] (springpiep, duinkruiper). In a three-entry mix, i=2 picks m[2]
            // and then wraps to m[0].
            int i = teller.merge(r.gebied(), 1, Integer::sum) - 1;
            for (int k = 0; k < 2; k++) {
                Soort s = m.get((i + k) % m.size());
                // The second spawner (k=1) gets one less than the species max, never below 1. For
                // example, zandvlooi 4 becomes 3 and ringdrager 1 stays 1. Names are the region id
                // plus "#" plus the species name, and the level range comes from the area.
                registreerSpawner(r.gebied(), r.id() + "#" + s.naam(), r.centrum(), r.straal(),
                        s.type(), Math.max(1, s.max() - k), s.respawn(),
                        g.minLevel(), g.maxLevel(), null, ELITE, false);
            }
        }
        // De zandgeestjes op de nachtplek van de zoutvlakte
        registreerSpawner("zoutvlakte", "z6w_zout_nacht#zandgeestje",
                Z6WezensPlekken.ZOUT_NACHT, 14, Z6WezensRegistry.ZANDGEESTJE,
                4, 800, 65, 66, null, ELITE, false);
        // De kerker
        registreerSpawner("kerker", "kerker_ingang#dover", Z6WezensPlekken.INGANGSHAL.offset(3, 0, 0), 4,
                Z6WezensRegistry.MIKA_LAMPENDOVER, 2, 1200, 66, 67, Element.VUUR, ELITE, true);
        // Dungeon spawners pass grot=true, which limits each one to a vertical band from one block
        // below to four blocks above its centre.
        registreerSpawner("kerker", "kerker_ingang#wachter", Z6WezensPlekken.INGANGSHAL.offset(5, 0, 3), 2,
                Z6WezensRegistry.RUINEWACHTER, 1, 1200, 66, 67, null, ELITE, true);
        registreerSpawner("kerker", "kerker_kaarten#dover", Z6WezensPlekken.KAARTENZAAL, 6,
                Z6WezensRegistry.MIKA_LAMPENDOVER, 2, 1200, 67, 67, Element.VUUR, ELITE, true);
        registreerSpawner("kerker", "kerker_kaarten#ring", Z6WezensPlekken.KAARTENZAAL.offset(4, 0, 0), 3,
                Z6WezensRegistry.MIKA_RINGDRAGER, 1, 1200, 67, 68, Element.VUUR, ELITE, true);
        registreerSpawner("kerker", "kerker_kaarten#ster", Z6WezensPlekken.KAARTENZAAL.offset(-4, 0, 3), 3,
                Z6WezensRegistry.GEDOOFD_STERRETJE, 1, 1200, 67, 67, null, ELITE, true);
        // De elite-zoutslang in de zoutgrot
        BlockPos e = Z6WezensPlekken.ZOUTGROT_ELITE;
        // Built directly rather than through registreerSpawner so it can have a wider vertical
        // band (six blocks either side) and an elite chance of 1.0 instead of ELITE. It still goes
        // through the same three bookkeeping steps below.
        Spawners.Spawner zs = new Spawners.Spawner("z6wezens:grot_zoutslang", e, 4,
                Z6WezensRegistry.ZOUTSLANG, 1, 6000, 66, 66, Element.WATER, 1.0)
                .grot(e.getY() - 6, e.getY() + 6);
        Spawners.registreer(zs);
        ALLE.add(zs);
        MAX_PER_GEBIED.merge("zoutgrot", 1, Integer::sum);
        // De leiders
        leider("oorschelp", Z6WezensRegistry.FENNEKGUH, 63);
        leider("pitje", Z6WezensRegistry.DADELAAPJE, 65);
        leider("korstje", Z6WezensRegistry.ZOUTKREEFT, 67);
        leider("oudstewachter", Z6WezensRegistry.RUINEWACHTER, 69);
        leider("brie", Z6WezensRegistry.MIKA_RINGDRAGER, 70);
    }

    /**
     * Prefixes the id with "z6wezens:", optionally limits the spawner vertically, registers it,
     * stores it in ALLE and adds its max to the area's total, so the totals always match the max
     * values actually handed to Spawners.
     */
    private static void registreerSpawner(String gebied, String naam, BlockPos c, int straal,
                                          Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                                          int max, int respawn, int minLv, int maxLv,
                                          Element element, double elite, boolean grot) {
        Spawners.Spawner sp = new Spawners.Spawner("z6wezens:" + naam, c, straal, type,
                max, respawn, minLv, maxLv, element, elite);
        if (grot) {
            sp = sp.grot(c.getY() - 1, c.getY() + 4);
        }
        Spawners.registreer(sp);
        ALLE.add(sp);
        MAX_PER_GEBIED.merge(gebied, max, Integer::sum);
    }

    /**
     * Each leader gets its position from LEIDERS by name and a fixed level (min and max both lv).
     * It also gets radius 3, a single creature, respawn 6000 and elite chance 1.0, and it adds
     * exactly 1 to the "leiders" total.
     */
    private static void leider(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type, int lv) {
        BlockPos p = Z6WezensPlekken.LEIDERS.get(naam);
        Spawners.Spawner sp = new Spawners.Spawner("z6wezens:leider_" + naam, p, 3, type,
                1, 6000, lv, lv, null, 1.0);
        Spawners.registreer(sp);
        ALLE.add(sp);
        MAX_PER_GEBIED.merge("leiders", 1, Integer::sum);
    }

    /** De totale som van alle `max`. */
    public static int maxTotaal() {
        // Sums every area total. After a full registreer this equals the sum of max over all
        // spawners in ALLE, because every addition to ALLE merges its max.
        return MAX_PER_GEBIED.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Starts false and guards only the VERBODEN additions. The spawner lists are rebuilt on every
     * call regardless.
     */
    private static boolean geregistreerd;
}
