/*
 * Builds a fixed catalogue that maps each task name to a Sjabloon, filling it once in the static
 * initializer before any lookup method can run. Each entry pairs a finder, which turns a Klus into
 * anchor positions, with a maker, which turns those anchors into a map of block states. One-anchor
 * tasks are wrapped in Een through een(), and two-anchor tasks in Twee. Pure actions such as
 * sjouwen and buideltransport are anonymous Sjabloons whose maker returns an empty map. The lookup
 * methods van, bestaat, taken and varianten only read the filled map.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * De catalogus: elke taak heeft hier een <b>sjabloon</b>.
 *
 * <p>Een sjabloon kent zijn <em>anker</em> (de zoeker) en de <em>vorm</em> (de maker).
 */
public final class Sjablonen {

    /**
     * Insertion order is kept, so taken() lists tasks in registration order; putting the same name
     * twice would silently replace the earlier entry.
     */
    private static final Map<String, Sjabloon> ALLE = new LinkedHashMap<>();

    /** Aantal varianten per taak; taken die hier ontbreken hebben er één. */
    private static final Map<String, Integer> VARIANTEN = Map.ofEntries(
            Map.entry("planten", 4), Map.entry("zebrapad", 2),
            Map.entry("inrichten", 4), Map.entry("slingers", 2), Map.entry("decoreren", 5),
            Map.entry("houtsnijwerk", 3), Map.entry("ijsvloer", 2));

    static {
        // watergebouwen
        een("dam", k -> smalste(k, 9), WaterWerk::dam);
        een("burcht", WaterWerk::burchtZoek, WaterWerk::burcht);
        // Uses the same narrowest-crossing finder as dam, but accepts crossings up to 12 wide
        // instead of 9.
        een("brug", k -> smalste(k, 12), WaterWerk::brug);
        een("steiger", WaterWerk::waterBijBord, WaterWerk::steiger);
        een("vlonder", WaterWerk::waterBijBord, WaterWerk::vlonder);
        // terrein
        een("kappen", TerreinWerk::boomZoek, TerreinWerk::kappen);
        // The argument of vlak is the half width handed to Klus.vlakkePlek, so kelder and
        // holletjesnet ask for the same flat spot size.
        een("kelder", vlak(3), GraafWerk::kelder);
        een("tunnel", GraafWerk::tunnelZoek, GraafWerk::tunnel);
        // vijver, vijvertje and modderpoel share GraafWerk.vijver and differ only in the name
        // string passed along and the flat spot size.
        een("vijver", vlak(4), (k, p) -> GraafWerk.vijver(k, p, "vijver"));
        een("holletjesnet", vlak(3), GraafWerk::holletjesnet);
        een("beekje", vlak(2), GraafWerk::beekje);
        // sjouwen is een handeling, geen constructie: de maker levert geen blokken
        ALLE.put("sjouwen", new Sjabloon() {
            @Override
            public List<BlockPos> zoek(Klus k) {
                // Wraps the single position from keetZoek in a one-element list; List.of rejects a
                // null element with a NullPointerException.
                return List.of(Bouwopdracht.keetZoek(k));
            }

            @Override
            public Map<BlockPos, net.minecraft.world.level.block.state.BlockState> maak(Klus k, List<BlockPos> p) {
                // Returns an empty map, so no blocks are placed; callers can tell this apart
                // through soort() returning SJOUWEN.
                return Map.of();
            }

            @Override
            public Soort soort() {
                return Soort.SJOUWEN;
            }
        });
        // Anchors at the ground position found for the board's own x and z.
        een("opruimen", k -> k.grondPos(k.bord().getX(), k.bord().getZ()), TerreinWerk::opruimen);
        een("stampen", vlak(0), TerreinWerk::stampen);
        een("modderpoel", vlak(3), (k, p) -> GraafWerk.vijver(k, p, "modderpoel"));
        // slopen heeft geen zoeker: de speler moet de plek aanwijzen
        een("slopen", k -> {
            throw Klus.nee("wijs_aan");
        }, TerreinWerk::slopen);
        // The maker receives the ground position under the board as the start, plus the anchor
        // found by padZoek.
        een("zebrapad", TerreinWerk::padZoek, (k, p) -> TerreinWerk.zebrapad(k, k.grondPos(k.bord().getX(), k.bord().getZ()), p));
        een("planten", vlak(2), TerreinWerk::planten);
        // bouw
        een("boomhut", TerreinWerk::boomZoek, BouwWerk::boomhut);
        // touw- en hangbrug spannen tussen twee bomen
        ALLE.put("touwbrug", new Twee(k -> List.of(BouwWerk.tweeBomen(k, TerreinWerk.boomZoek(k))),
                (k, a, b) -> {
                    // When both anchors are equal, for example when Twee.maak got a one-point
                    // list, tweeBomen picks the tree pair around that point. Otherwise each anchor
                    // is snapped to a tree within 3 blocks with boomBij.
                    BlockPos[] t = a.equals(b) ? BouwWerk.tweeBomen(k, a)
                            : new BlockPos[]{TerreinWerk.boomBij(k, a, 3), TerreinWerk.boomBij(k, b, 3)};
                    return BouwWerk.brug(k, nietNul(t[0]), nietNul(t[1]), false);
                }, 1, Sjabloon.Soort.SPOOK));
        ALLE.put("hangbrug", new Twee(k -> List.of(BouwWerk.tweeBomen(k, TerreinWerk.boomZoek(k))),
                (k, a, b) -> {
                    BlockPos[] t = a.equals(b) ? BouwWerk.tweeBomen(k, a)
                            : new BlockPos[]{TerreinWerk.boomBij(k, a, 3), TerreinWerk.boomBij(k, b, 3)};
                    // Identical to touwbrug except for the final true passed to BouwWerk.brug.
                    return BouwWerk.brug(k, nietNul(t[0]), nietNul(t[1]), true);
                }, 1, Sjabloon.Soort.SPOOK));
        een("iglo", vlak(4), BouwWerk::iglo);
        een("ijsglijbaan", vlak(2), BouwWerk::ijsglijbaan);
        een("ijssculptuur", vlak(2), BouwWerk::ijssculptuur);
        een("ijsvloer", WaterWerk::waterBijBord, WaterWerk::ijsvloer);
        // badderijen
        een("badje", vlak(3), GraafWerk::badje);
        een("vijvertje", vlak(3), (k, p) -> GraafWerk.vijver(k, p, "vijvertje"));
        een("hottub", vlak(4), GraafWerk::hottub);
        // meer water
        een("stapstenen", k -> smalste(k, 12), WaterWerk::stapstenen);
        een("modderglijbaan", WaterWerk::waterBijBord, WaterWerk::modderglijbaan);
        een("oever", WaterWerk::waterBijBord, WaterWerk::oever);
        een("sneeuwschuiven", k -> k.grondPos(k.bord().getX(), k.bord().getZ()), TerreinWerk::sneeuwschuiven);
        een("sneeuwlaag", k -> k.grondPos(k.bord().getX(), k.bord().getZ()), TerreinWerk::sneeuwlaag);
        // buideltransport: vervoer tussen twee kisten
        ALLE.put("buideltransport", new Sjabloon() {
            @Override
            public List<BlockPos> zoek(Klus k) {
                return Bouwopdracht.tweeKisten(k);
            }

            @Override
            public Map<BlockPos, net.minecraft.world.level.block.state.BlockState> maak(Klus k, List<BlockPos> p) {
                return Map.of(); // handeling, geen vorm
            }

            @Override
            public int punten() {
                return 2;
            }

            @Override
            public Soort soort() {
                return Soort.TRANSPORT;
            }
        });
        // ambacht
        een("houtsnijwerk", SierWerk::houtZoek, SierWerk::houtsnijwerk);
        // Like slopen, this finder always throws the wijs_aan error, so the anchor cannot come
        // from zoek.
        een("inrichten", k -> {
            throw Klus.nee("wijs_aan");
        }, SierWerk::inrichten);
        // The variant count is read directly from VARIANTEN, giving 2.
        ALLE.put("slingers", new Twee(SierWerk::tweeToppen, SierWerk::slingers, VARIANTEN.get("slingers"), Sjabloon.Soort.SPOOK));
        een("gevel", k -> {
            throw Klus.nee("wijs_aan");
        }, SierWerk::gevel);
        een("licht", SierWerk::lichtZoek, SierWerk::licht);
        een("decoreren", vlak(1), SierWerk::decoreren);
    }

    // sjablonen met één of twee punten

    private record Een(Function<Klus, BlockPos> zoeker,
                       BiFunction<Klus, BlockPos, Map<BlockPos, BlockState>> maker,
                       int varianten) implements Sjabloon {
        @Override
        public List<BlockPos> zoek(Klus k) {
            return List.of(zoeker.apply(k));
        }

        @Override
        public Map<BlockPos, BlockState> maak(Klus k, List<BlockPos> p) {
            // Only the first anchor is used and any further points are ignored; an empty list
            // makes get(0) throw.
            return maker.apply(k, p.get(0));
        }
    }

    /**
     * The soort component's accessor implements Sjabloon.soort(), so each two-point entry carries
     * its own kind instead of the default.
     */
    private record Twee(Function<Klus, List<BlockPos>> zoeker, TriMaker maker, int varianten,
                        Sjabloon.Soort soort) implements Sjabloon {
        @Override
        public List<BlockPos> zoek(Klus k) {
            return zoeker.apply(k);
        }

        @Override
        public Map<BlockPos, BlockState> maak(Klus k, List<BlockPos> p) {
            // With a single anchor, that point is passed as both a and b, which is the case the
            // tree bridges handle with a.equals(b).
            return maker.maak(k, p.get(0), p.size() > 1 ? p.get(1) : p.get(0));
        }

        @Override
        public int punten() {
            return 2;
        }
    }

    @FunctionalInterface
    private interface TriMaker {
        Map<BlockPos, BlockState> maak(Klus k, BlockPos a, BlockPos b);
    }

    private static void een(String taak, Function<Klus, BlockPos> zoeker,
                            BiFunction<Klus, BlockPos, Map<BlockPos, BlockState>> maker) {
        // Unknown names in VARIANTEN get 1, so planten gets 4 and dam gets 1.
        ALLE.put(taak, new Een(zoeker, maker, VARIANTEN.getOrDefault(taak, 1)));
    }

    /** Zoeker die een vlakke plek met de gegeven halve breedte vraagt. */
    private static java.util.function.Function<Klus, BlockPos> vlak(int half) {
        return k -> k.vlakkePlek(half);
    }

    /** De kolom in het midden van de smalste oversteek, hoogstens {@code max} breed. */
    private static BlockPos smalste(Klus k, int max) {
        WaterWerk.Oversteek o = WaterWerk.smalste(k, max);
        // The anchor is the column at the middle of the narrowest crossing, taken from the
        // Oversteek record's own fields.
        return o.kolom(o.midden(), o.s(), o.oppervlak());
    }

    /** Geeft de gevonden boom terug, of een klusfout als er geen is. */
    private static net.minecraft.core.BlockPos nietNul(@javax.annotation.Nullable net.minecraft.core.BlockPos p) {
        // Turns a missing tree into a geen_bomen error, so the bridge maker never receives null.
        if (p == null) throw nl.qualero.guhs.feature.bouwhulp.helpers.Klus.nee("geen_bomen");
        return p;
    }

    // opvragen

    @Nullable
    public static Sjabloon van(String taak) {
        // Returns null for unknown task names, so callers should check bestaat or test the result.
        return ALLE.get(taak);
    }

    public static boolean bestaat(String taak) {
        return ALLE.containsKey(taak);
    }

    public static Set<String> taken() {
        return ALLE.keySet();
    }

    /** Aantal varianten van een taak; onbekende taken hebben er één. */
    public static int varianten(String taak) {
        Sjabloon s = ALLE.get(taak);
        // For Een and Twee this is the stored count, for example 5 for decoreren; the anonymous
        // entries fall back to the interface default 1, and unknown names also give 1.
        if (s instanceof Een e) return e.varianten();
        if (s instanceof Twee t) return t.varianten();
        return s == null ? 1 : s.varianten();
    }

    private Sjablonen() {
    }
}
