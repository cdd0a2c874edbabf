package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Steden;
import nl.qualero.guhs.feature.vadsrijk.zone9.leven.Z9Steden;

/**
 * Statisch register van de bewoonde Vadsrijk-steden voor het dagritme.
 *
 * <p>Elke stad heeft een horizontale voetafdruk (XZ-rechthoek of -ovaal) en een verticale band
 * (minY..maxY) die samen bepalen of een punt "in" de stad valt.
 */
public final class Steden {

    /** Verticale band die alle hoogtes van een stad omvat. */
    private static final int ALLE_Y_MIN = -64;
    private static final int ALLE_Y_MAX = 400;

    /**
     * Een bewoonde Vadsrijk-stad.
     *
     * @param id       kort id: sleutel voor vertalingen
     * @param zone     zone-index van de stad
     * @param minX     linker-rand van de stad-voetafdruk (incl)
     * @param minZ     voorkant-rand (incl)
     * @param maxX     rechter-rand (incl)
     * @param maxZ     achterkant-rand (incl)
     * @param minY     onder-rand: y &lt; minY valt buiten de stad
     * @param maxY     boven-rand: y &gt; maxY valt buiten de stad
     * @param vorm     {@link Vorm#DOOS} voor rechthoekige XZ-afdruk, {@link Vorm#OVAAL} voor een
     *                 ovaal ingeschreven in de bbox
     * @param bord     supplier naar het bord-blok, of {@code null}
     * @param markt    supplier naar het markt/plein-blok, of {@code null}
     * @param gebieden de gebieden die tot deze stad behoren
     */
    public record Stad(String id, int zone, int minX, int minZ, int maxX, int maxZ, int minY, int maxY,
            Vorm vorm, @Nullable Supplier<BlockPos> bord, @Nullable Supplier<BlockPos> markt,
            List<String> gebieden) {

        /**
         * Ligt deze XYZ binnen de y-band en de XZ-voetafdruk van de stad? Voor OVAAL wordt getoetst
         * tegen de ovaal die in de bbox is ingeschreven.
         */
        public boolean bevat(double x, double y, double z) {
            // The top bound is maxY + 0.999, so a fractional y anywhere inside the block at maxY
            // still counts. With maxY 200, y = 200.9 is inside and y = 201.0 is outside.
            if (y < minY || y > maxY + 0.999) {
                return false;
            }
            return switch (vorm) {
                // The upper edges are half-open at max + 1, so the whole block column at maxX or
                // maxZ counts. With maxX 160, x = 160.7 is inside and x = 161.0 is outside.
                case DOOS -> x >= minX && x < maxX + 1 && z >= minZ && z < maxZ + 1;
                case OVAAL -> {
                    // Centre and radii are measured over block edges (min to max + 1), not block
                    // centres. For honingtak: cx = (1244 + 1564 + 1) / 2.0 = 1404.5, rx = (1565 -
                    // 1244) / 2.0 = 160.5.
                    double cx = (minX + maxX + 1) / 2.0;
                    double cz = (minZ + maxZ + 1) / 2.0;
                    double rx = (maxX + 1 - minX) / 2.0;
                    double rz = (maxZ + 1 - minZ) / 2.0;
                    double dx = (x - cx) / rx;
                    double dz = (z - cz) / rz;
                    // Points exactly on the ellipse edge count as inside.
                    yield dx * dx + dz * dz <= 1.0;
                }
            };
        }

        /** Toetst alleen op XZ, met een y in het midden van de band. */
        public boolean bevatXZ(double x, double z) {
            // When minY <= maxY, the middle of the band always passes the y check, so only the XZ
            // footprint decides.
            return bevat(x, (minY + maxY) / 2.0, z);
        }

        /** Horizontaal midden, met y = 70 begrensd tot {@code [minY, maxY]}. */
        public BlockPos midden() {
            // Integer division truncates toward zero. For knuffelkamp this gives x = (-512 + -256)
            // / 2 = -384 and z = (900 + 1150) / 2 = 1025. The clamp gives y = 145 for honingtak
            // (minY 145) and keeps 70 for lampionhaven (maxY 149).
            return new BlockPos((minX + maxX) / 2, Math.max(minY, Math.min(maxY, 70)), (minZ + maxZ) / 2);
        }

        /** De vertaalsleutel van de stadsnaam — `vadsrijk.uritme.stad.{id}`. */
        public String naamKey() {
            return "vadsrijk.uritme.stad." + id;
        }

        /** De vertaalsleutel van de krantentitel — `vadsrijk.uritme.krant.titel.{id}`. */
        public String krantKey() {
            return "vadsrijk.uritme.krant.titel." + id;
        }
    }

    /** De grond-vorm van een stad-voetafdruk in het XZ-vlak. */
    public enum Vorm {
        DOOS,
        OVAAL,
    }

    /**
     * Helpers die een POI ophalen uit de wereldplekken van een zone. Valt terug naar `fb` als de
     * POI niet bestaat.
     */
    private static Supplier<BlockPos> zone1Poi(String poi, BlockPos fb) {
        // Lookup happens lazily on each get(), not when ALLE is built. An absent key yields fb.
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken.ALLE, poi, fb);
    }
    private static Supplier<BlockPos> zone2Poi(String poi, BlockPos fb) {
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken.ALLE, poi, fb);
    }
    private static Supplier<BlockPos> zone3Poi(String poi, BlockPos fb) {
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken.ALLE, poi, fb);
    }
    private static Supplier<BlockPos> zone4Poi(String poi, BlockPos fb) {
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken.ALLE, poi, fb);
    }
    private static Supplier<BlockPos> zone5Poi(String poi, BlockPos fb) {
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken.ALLE, poi, fb);
    }
    private static Supplier<BlockPos> zone6Poi(String poi, BlockPos fb) {
        // Reflectief op de Z6WereldPlekken-klasse: ontbreekt die of het veld, dan valt het terug op fb.
        return () -> {
            try {
                // The class and field are looked up again on every get(). A missing class, a
                // failed class load or a missing field yields fb, and so does a value that is not
                // a Map or an entry that is not a BlockPos.
                Class<?> z6 = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken");
                Object m = z6.getField("ALLE").get(null);
                if (!(m instanceof java.util.Map<?, ?> map)) {
                    return fb;
                }
                Object value = map.get(poi);
                if (!(value instanceof BlockPos b)) {
                    return fb;
                }
                return b;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return fb;
            }
        };
    }
    private static Supplier<BlockPos> zone7Poi(String poi, BlockPos fb) {
        return () -> uit(nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken.ALLE, poi, fb);
    }

    /**
     * An absent key and a key mapped to null both yield fb.
     */
    private static net.minecraft.core.BlockPos uit(java.util.Map<String, BlockPos> m, String poi, net.minecraft.core.BlockPos fb) {
        net.minecraft.core.BlockPos b = m.get(poi);
        return b == null ? fb : b;
    }

    /** Alle bewoonde steden; de eerste treffer wint. Aangevuld met de steden uit
     *  {@link Z8Steden#ritme()} en {@link Z9Steden#ritme()}. */
    public static final List<Stad> ALLE = met(
            new Stad("knuffelkamp", 0, -512, 900, -256, 1150, ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    null, null, List.of("knuffelkamp")),
            new Stad("zwamzoet", 1, -160, -160, 160, 160,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone1Poi("questbord", new net.minecraft.core.BlockPos(-7, 64, 31)),
                    zone1Poi("plein", new net.minecraft.core.BlockPos(0, 64, 59)),
                    List.of("zwamzoet")),
            new Stad("haven", 1, -120, 400, 120, 600,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone1Poi("haven_plein", new net.minecraft.core.BlockPos(90, 65, 470)),
                    null,
                    List.of("haven")),
            new Stad("kandijkom", 2, 620, -1140, 788, -856,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone2Poi("questbord", new net.minecraft.core.BlockPos(716, 91, -1075)),
                    zone2Poi("plein", new net.minecraft.core.BlockPos(704, 91, -1068)),
                    List.of("z2_kandijkom", "z2_kandijkom_dok")),
            new Stad("honingtak", 3, 1244, -736, 1564, -416,
                    145, 200, Vorm.OVAAL,
                    zone3Poi("questbord", new net.minecraft.core.BlockPos(1398, 167, -518)),
                    null,
                    List.of("z3_honingtak")),
            new Stad("lampionhaven", 4, 1768, -542, 1924, -398,
                    ALLE_Y_MIN, 149, Vorm.OVAAL,
                    zone4Poi("questbord", new net.minecraft.core.BlockPos(1842, 67, -466)),
                    zone4Poi("plein", new net.minecraft.core.BlockPos(1848, 67, -467)),
                    List.of("z4_lampionhaven")),
            new Stad("hoogvads", 5, 2526, -625, 2907, -415,
                    150, ALLE_Y_MAX, Vorm.DOOS,
                    zone5Poi("markt_fontein", new net.minecraft.core.BlockPos(2748, 219, -529)),
                    null,
                    List.of("z5_paleisheuvel", "z5_universiteit", "z5_academie", "z5_marktlaan",
                            "z5_kathedraal", "z5_luchthaven", "z5_staartpark", "z5_ooggaarde", "z5_hoogvads")),
            new Stad("rozenkloof", 6, 3236, -800, 3500, -652,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone6Poi("rozenkloof_plein", new net.minecraft.core.BlockPos(3392, 69, -714)),
                    null,
                    List.of("z6_rozenkloof")),
            new Stad("saffraanpoort", 6, 3634, -950, 3890, -742,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone6Poi("saffraanpoort_plein", new net.minecraft.core.BlockPos(3756, 71, -863)),
                    zone6Poi("saffraanpoort_bazaar", new net.minecraft.core.BlockPos(3759, 71, -810)),
                    List.of("z6_saffraanpoort")),
            new Stad("vadswatt", 7, 3604, -2182, 4096, -1680,
                    ALLE_Y_MIN, ALLE_Y_MAX, Vorm.DOOS,
                    zone7Poi("plein_hoedenplein", new net.minecraft.core.BlockPos(3880, 64, -1996)),
                    zone7Poi("markt", new net.minecraft.core.BlockPos(3878, 64, -1814)),
                    List.of("z7_vadswatt")));

    /** XZ-grenzen (incl) van zone 6. */
    public static final int Z6_MIN_X = 3264;
    public static final int Z6_MIN_Z = -1152;
    public static final int Z6_MAX_X = 4287;
    public static final int Z6_MAX_Z = -385;

    /** Voegt de gegeven steden samen met die van {@link Z8Steden} en {@link Z9Steden}. */
    private static List<Stad> met(Stad... steden) {
        // Order is the listed cities, then Z8Steden.ritme(), then Z9Steden.ritme(). The lookups
        // below return the first match, so earlier entries win where footprints, ids or gebieden
        // overlap. Both ritme() calls run during class initialisation of Steden.
        return Stream.of(Arrays.asList(steden), Z8Steden.ritme(), Z9Steden.ritme())
                .flatMap(Collection::stream)
                .toList();
    }

    private Steden() {
    }

    /** De stad met {@code id}, of `null` als die niet bestaat. */
    public static @Nullable Stad van(@Nullable String id) {
        for (Stad s : ALLE) {
            // A null id never matches, so van(null) returns null. With duplicate ids, the first in
            // ALLE wins.
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** De eerste stad waarin XYZ ligt, of `null`. */
    public static @Nullable Stad op(double x, double y, double z) {
        for (Stad s : ALLE) {
            // Where footprints overlap, the city earliest in ALLE is returned.
            if (s.bevat(x, y, z)) {
                return s;
            }
        }
        return null;
    }

    /** Convenience voor BlockPos-callers. Gebruikt het blok-midden in X en Z. */
    public static @Nullable Stad op(net.minecraft.core.BlockPos p) {
        // The block centre in X and Z avoids edge cases on ellipse borders. The integer y is the
        // block's bottom, which bevat's y check accepts for any block in the band.
        return op(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /** De stad waartoe {@code gebied} via {@link Stad#gebieden()} behoort, of `null`. */
    public static @Nullable Stad vanGebied(@Nullable String gebied) {
        if (gebied == null) {
            return null;
        }
        for (Stad s : ALLE) {
            // A gebied listed under several cities resolves to the first of them in ALLE.
            if (s.gebieden().contains(gebied)) {
                return s;
            }
        }
        return null;
    }

    /**
     * De zone-index voor een plek, of {@code -1} als die buiten alle zones valt. Geeft de zone van
     * {@link VadsrijkZones} als een simpel int terug.
     */
    public static int zone(double x, double y, double z) {
        // Eerst de XZ-grenzen van zone 6.
        if (x >= Z6_MIN_X && x < Z6_MAX_X + 1 && z >= Z6_MIN_Z && z < Z6_MAX_Z + 1) {
            // This box is tested before VadsrijkZones, so inside it the result is 6 whatever
            // zoneVan returns. The bounds are inclusive, and the whole block column at the max
            // edge counts.
            return 6;
        }
        VadsrijkZones.Zone zo = VadsrijkZones.zoneVan(x, y, z);
        if (zo == null) {
            // Outside every zone known to VadsrijkZones, the result is -1.
            return -1;
        }
        return switch (zo) {
            case KAMP -> 0;
            case Z1 -> 1;
            case Z2 -> 2;
            case Z3 -> 3;
            case Z4 -> 4;
            case Z5 -> 5;
            case Z7 -> 7;
            case Z8 -> 8;
            case Z9 -> 9;
            // Any Zone constant not listed above maps to 6.
            default -> 6;
        };
    }
}
